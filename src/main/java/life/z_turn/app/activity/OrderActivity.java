/*
 * Hosts an OrderFragment in R.id.layout_container under the tag "order_fragment". It adds the
 * fragment on first creation, and after recreation it finds the restored fragment by that tag and
 * shows it instead of adding a second copy.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.fragment.OrderFragment;

/**
 * 我的订单页
 */
public class OrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        setupToolbar();
        // The lookup tag must stay identical to the one used in add below, or the restored
        // fragment will not be found.
        if (savedInstanceState != null) {
            Fragment orderFragment = getSupportFragmentManager().findFragmentByTag("order_fragment");
            if (orderFragment == null) {
                orderFragment = new OrderFragment();
            }
            getSupportFragmentManager().beginTransaction().show(orderFragment).commit();
        }else {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, new OrderFragment(), "order_fragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
