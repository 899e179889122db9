/*
 * Sets up the change-college screen with its toolbar and keeps a reference to the college text
 * field; nothing is read from the field or sent anywhere here.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.widget.EditText;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;

public class ChangeCollegeActivity extends BaseActivity {

    private EditText mEditCollege;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_college);
        setupToolbar();
        initView();
    }

    private void initView() {
        mEditCollege = (EditText) findViewById(R.id.edit_college);
    }
}
