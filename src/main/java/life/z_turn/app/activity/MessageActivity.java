/*
 * Shows a fixed empty-messages screen: it sets the layout and toolbar, and its only behaviour is
 * closing when the toolbar's up arrow is pressed.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.view.MenuItem;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;

/**
 * 消息页。推送只显示系统通知，不保存消息，所以这里只提示暂无消息
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that a handled item reports the event as consumed; only unhandled
        // items take their value from the superclass.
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
