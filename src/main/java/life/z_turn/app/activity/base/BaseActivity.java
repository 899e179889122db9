/*
 * Base for the app's activities. On creation it initialises the SDK and registers the activity,
 * and on destruction it unregisters it. Subclasses call setupToolbar to turn the layout's toolbar
 * into the action bar with an up arrow.
 */
package life.z_turn.app.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import im.fir.sdk.FIR;

import life.z_turn.app.R;
import life.z_turn.app.util.ActivityCollector;

/**
 * 所有Activity的基类
 * Each activity is kept in ActivityCollector from onCreate to onDestroy, so others can ask whether
 * it is alive.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FIR.init(this);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    /**
     * 把布局中的Toolbar设置为ActionBar，并显示返回箭头
     * Call it after setContentView(), since the toolbar is looked up in the layout.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a view of this id is left unchanged, with no error, so subclasses
        // without a toolbar may still call this.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
