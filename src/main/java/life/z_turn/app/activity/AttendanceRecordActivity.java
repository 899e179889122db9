/*
 * Hosts one AttendanceRecordFragment in layout_container under the tag "attendance_record"; the
 * toolbar's home button closes the screen.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.fragment.AttendanceRecordFragment;

public class AttendanceRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_record);
        setupToolbar();
        // On a fresh start the fragment is added with its tag. After recreation the framework has
        // already restored the tagged fragment, so it is looked up by that tag and only shown,
        // which avoids adding a second copy.
        if (savedInstanceState != null) {
            Fragment attendanceRecordFragment = getSupportFragmentManager().findFragmentByTag("attendance_record");
            if (attendanceRecordFragment == null) {
                attendanceRecordFragment = new AttendanceRecordFragment();
            }
            getSupportFragmentManager().beginTransaction().show(attendanceRecordFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, new AttendanceRecordFragment(), "attendance_record").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean needCallParent = true;

        // Home finishes the activity and consumes the event; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            needCallParent = false;
        }

        return needCallParent ? super.onOptionsItemSelected(item) : true;
    }

}
