/*
 * Drives the SMS login screen under Robolectric. A test types a phone number, asks for a code,
 * reads the issued code back from mServer and submits it. requestCode and login build on type, so
 * login always means a code request, typing, then submit, and it ends when the activity finishes.
 * The tests check the countdown on the code button, the stored user and push alias after success,
 * the notification setting that suppresses the alias, and the toasts for local and server-side
 * refusals.
 */
package life.z_turn.app;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.tencent.android.tpush.XGPushManager;

import java.time.Duration;

import life.z_turn.app.activity.LoginBySmsActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginBySmsActivityTest extends TestSupport {
    private LoginBySmsActivity mActivity;
    private Button mGetCode;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        mActivity = Robolectric.buildActivity(LoginBySmsActivity.class).setup().get();
        mGetCode = (Button) mActivity.findViewById(R.id.btn_sign_up_get_verification_code);
    }

    @After
    public void tearDown() {
        XGPushManager.registerPush(RuntimeEnvironment.getApplication(), null);
    }

    private void type(String phone, String code) {
        ((EditText) mActivity.findViewById(R.id.edit_login_mobile_phone_number)).setText(phone);
        ((EditText) mActivity.findViewById(R.id.edit_login_code)).setText(code);
    }

    private void requestCode(final String phone) throws Exception {
        type(phone, "");
        mGetCode.performClick();
        // The request is asynchronous. A label ending in the seconds suffix is the sign that the
        // server answered and the countdown began, and only then is the button expected to be
        // disabled.
        TestSupport.waitUntil(() -> mGetCode.getText().toString().endsWith("秒"));
        assertFalse(mGetCode.isEnabled());
    }

    private void login(String phone) throws Exception {
        requestCode(phone);
        type(phone, mServer.lastSmsCode(phone));
        mActivity.findViewById(R.id.btn_login_login).performClick();
        TestSupport.waitUntil(() -> mActivity.isFinishing());
    }

    @Test
    public void codeCountdownThenLoginSavesUserAndRegistersPush() throws Exception {
        requestCode("13800000002");
        // Advances the main looper clock by 61 simulated seconds. The asserts after it require the
        // countdown to have ended within that span and the label to return to its initial text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(mGetCode.isEnabled());
        assertEquals("获取验证码", mGetCode.getText().toString());

        type("13800000002", mServer.lastSmsCode("13800000002"));
        mActivity.findViewById(R.id.btn_login_login).performClick();
        TestSupport.waitUntil(() -> mActivity.isFinishing());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals("13800000002", XGPushManager.getAlias());
        SimpleUserEntity user = UserHelper.getCurrentUser(mActivity);
        assertEquals(2, user.getId());
        assertEquals("小明", user.getUsername());
        assertFalse(user.getSessionToken().isEmpty());
    }

    @Test
    public void notificationSettingOffSkipsPushRegistration() throws Exception {
        // commit() writes synchronously, so the setting is in place before the login below reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putBoolean("key_notification", false).commit();
        login("13800000003");
        assertEquals(3, UserHelper.getCurrentUser(mActivity).getId());
        assertNull(XGPushManager.getAlias());
    }

    @Test
    public void refusesBadInputAndShowsServerErrors() throws Exception {
        // A ten-digit number is refused locally by both buttons, so the toast is there at once
        // with no wait. An eleven-digit number with an empty code then fails on the code check
        // instead.
        type("1380000000", "");
        mGetCode.performClick();
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
        mActivity.findViewById(R.id.btn_login_login).performClick();
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
        type("13800000004", "");
        mActivity.findViewById(R.id.btn_login_login).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        // This number passes the local length check but the server rejects it. The toast arrives
        // asynchronously and the button stays enabled.
        type("23800000001", "");
        mGetCode.performClick();
        waitToast("手机号不正确或不属于中国大陆");
        assertTrue(mGetCode.isEnabled());

        type("13800000004", "wrong");
        mActivity.findViewById(R.id.btn_login_login).performClick();
        waitToast("验证码错误");
        assertFalse(mActivity.isFinishing());
        assertNull(UserHelper.getCurrentUser(mActivity));

        // With mServer stopped the request fails at the network level, which gives a different
        // toast and again leaves the button usable.
        mServer.stop();
        type("13800000005", "");
        mGetCode.performClick();
        waitToast("网络异常，请检查网络后重试");
        assertTrue(mGetCode.isEnabled());
    }
}
