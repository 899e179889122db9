/*
 * Hosts two record lists in one container and switches between them with a radio group. Each list
 * fragment is created the first time its button is checked and is tagged at that point. After that
 * it is only shown or hidden, so both fields stay null until their list is first picked. After
 * recreation the fields are looked up again by tag instead of building new fragments. The options
 * menu adds a route to the attendance records screen.
 */
package life.z_turn.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.fragment.JoinedRecordFragment;
import life.z_turn.app.fragment.PublishedRecordFragment;

/**
 * 我的活动：我参与的和我发布的两个列表，由顶部的按钮切换；菜单可进入出席记录
 */
public class MyEventActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The tags let the fragment manager find each list again after the activity is recreated.
     */
    private static final String TAG_JOINED = "joined_record";
    private static final String TAG_PUBLISHED = "published_record";

    private Fragment mJoinedRecordFragment;
    private Fragment mPublishedRecordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event);
        setupToolbar();

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the tagged fragments with their
            // hidden state, so they are only looked up here.
            mJoinedRecordFragment = getSupportFragmentManager().findFragmentByTag(TAG_JOINED);
            mPublishedRecordFragment = getSupportFragmentManager().findFragmentByTag(TAG_PUBLISHED);
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_my_event);
        // The listener is set before check() so that the first check reaches onCheckedChanged and
        // adds the joined list. In the other order that list would never be added on first launch.
        radioGroup.setOnCheckedChangeListener(this);
        if (savedInstanceState == null) {
            // This runs only on a fresh start; a restored activity already has its fragments in
            // the manager.
            radioGroup.check(R.id.rbtn_joined_record);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each list is added the first time it is chosen and only shown or hidden after that, so
        // it is loaded once and keeps its content.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Example: picking joined, then published, then joined again first adds joined. Then it
        // adds published and hides joined. Finally it shows joined and hides published. An id that
        // matches neither case commits an empty transaction.
        switch (checkedId) {
            case R.id.rbtn_joined_record:
                if (mJoinedRecordFragment == null) {
                    mJoinedRecordFragment = new JoinedRecordFragment();
                    transaction.add(R.id.layout_container, mJoinedRecordFragment, TAG_JOINED);
                } else {
                    transaction.show(mJoinedRecordFragment);
                }
                if (mPublishedRecordFragment != null) {
                    transaction.hide(mPublishedRecordFragment);
                }
                break;
            case R.id.rbtn_published_record:
                if (mPublishedRecordFragment == null) {
                    mPublishedRecordFragment = new PublishedRecordFragment();
                    transaction.add(R.id.layout_container, mPublishedRecordFragment, TAG_PUBLISHED);
                } else {
                    transaction.show(mPublishedRecordFragment);
                }
                if (mJoinedRecordFragment != null) {
                    transaction.hide(mJoinedRecordFragment);
                }
                break;
        }
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_event, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_attendance_record) {
            // Opens the attendance record screen on top, and this screen stays on the back stack
            // beneath it.
            startActivity(new Intent(this, AttendanceRecordActivity.class));
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
