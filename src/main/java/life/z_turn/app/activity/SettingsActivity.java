/*
 * Shows two switches bound to boolean keys in the app's default SharedPreferences. Each switch is
 * first set from the stored value. It is then given a listener that writes every toggle straight
 * back. The screen therefore has no save step, and changes persist as soon as they are made.
 */
package life.z_turn.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;

/**
 * 设置页。两个开关写入默认的SharedPreferences：登录时据"key_notification"决定是否注册推送，
 * 我发布的活动列表据"key_wifi_loading_img"决定非移动网络下是否加载图片
 */
public class SettingsActivity extends BaseActivity {

    private static final String KEY_NOTIFICATION = "key_notification";
    private static final String KEY_WIFI_LOADING_IMG = "key_wifi_loading_img";

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        initView();
    }

    private void initView() {
        // The default preferences file is shared across the app, so other screens read these keys
        // from the same place.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The defaults must match the ones used where the keys are read: notification on, image
        // setting off.
        SwitchCompat switchNotification = (SwitchCompat) findViewById(R.id.switch_notification);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not trigger a write.
        switchNotification.setChecked(mPreferences.getBoolean(KEY_NOTIFICATION, true));
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() saves to disk asynchronously without blocking the UI thread, and later
                // reads in this process see the new value at once.
                mPreferences.edit().putBoolean(KEY_NOTIFICATION, isChecked).apply();
            }
        });

        SwitchCompat switchWifiLoadingImg = (SwitchCompat) findViewById(R.id.switch_wifi_loading_img);
        switchWifiLoadingImg.setChecked(mPreferences.getBoolean(KEY_WIFI_LOADING_IMG, false));
        switchWifiLoadingImg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean(KEY_WIFI_LOADING_IMG, isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closing needs no extra step, because each switch has already saved its value.
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
