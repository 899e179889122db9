/*
 * Drives the profile tab of MainActivity against the server that TestSupport starts for each test.
 * open() builds the main screen, switches to the profile tab and keeps the fragment's view, which
 * click, text and chooseService then act on. Each of these helpers idles the main looper, so
 * posted work such as toasts and started intents has landed before the assertions read it. Tests
 * either log in before open() so the fragment shows the stored user, or open logged out and log in
 * later, then pause and resume so the fragment reads the user again.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import life.z_turn.app.activity.AboutActivity;
import life.z_turn.app.activity.FeedbackActivity;
import life.z_turn.app.activity.LoginBySmsActivity;
import life.z_turn.app.activity.MainActivity;
import life.z_turn.app.activity.MessageActivity;
import life.z_turn.app.activity.MyEventActivity;
import life.z_turn.app.activity.MyPointActivity;
import life.z_turn.app.activity.OrderActivity;
import life.z_turn.app.activity.PublishEventActivity;
import life.z_turn.app.activity.SettingsActivity;
import life.z_turn.app.activity.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest extends TestSupport {
    /**
     * Set by open(), so every test must call open() first; a second open() replaces all three, and
     * later lookups then hit the newest screen.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private View mView;

    private void open() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The fragment is only added once its tab is clicked, and that transaction is posted, so
        // the idle below is needed before findFragmentByTag can return it.
        mActivity.findViewById(R.id.rbtn_tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mView = mActivity.getSupportFragmentManager().findFragmentByTag("profile").getView();
    }

    /**
     * Clicks the view with that id inside the profile fragment, runs pending main-looper work,
     * then pops the next intent the activity started, or null when nothing was started.
     */
    private Intent click(int id) {
        mView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private String text(int id) {
        return text(mView, id);
    }

    @Test
    public void loggedOutRowsAskForLoginThenHeaderShowsTheUser() throws Exception {
        open();
        // With no stored user the header shows the logged-out label, and the publish row shows one
        // of the publish_event strings, whichever one the fragment chose.
        assertEquals("未登陆", text(R.id.text_nick_name));
        assertTrue(Arrays.asList(mActivity.getResources().getStringArray(R.array.publish_event))
                .contains(text(R.id.text_publish_event)));
        assertEquals(View.GONE, mView.findViewById(R.id.img_check_update_badge).getVisibility());
        // Each of these rows needs a user, so it must toast the login prompt and start the SMS
        // login screen for a result instead of its own screen.
        for (int id : new int[]{R.id.layout_profile_user_info, R.id.layout_profile_order,
                R.id.layout_profile_my_event, R.id.layout_profile_point}) {
            click(id);
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
            ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
            assertEquals(LoginBySmsActivity.class.getName(), started.intent.getComponent().getClassName());
            // The request is made from the fragment, so the support library packs a fragment index
            // into the upper 16 bits of the code; masking with 0xffff leaves the code the fragment
            // passed.
            assertEquals(LoginBySmsActivity.REQUEST_LOGIN, started.requestCode & 0xffff);
        }

        // Login saves the user outside the fragment; the pause and resume cycle is what makes the
        // fragment read the saved user again and refill the header.
        TestSupport.login(mServer, "13800000002");
        mController.pause().resume();
        assertEquals("小明", text(R.id.text_nick_name));
        final ImageView avatar = (ImageView) mView.findViewById(R.id.img_profile_avatar);
        // The avatar loads asynchronously, so this polls until a decoded bitmap is set and the
        // pixel at (60, 60) has the expected color.
        TestSupport.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(60, 60) == 0xFF42A5F5);
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        TestSupport.login(mServer, "13800000002");
        open();
        // Each pair is a row id and the activity that row must start; calling setup() on each
        // started screen checks that it can be created from exactly that intent.
        Object[][] rows = {{R.id.layout_profile_user_info, UserInfoActivity.class},
                {R.id.layout_publish_event, PublishEventActivity.class},
                {R.id.layout_profile_order, OrderActivity.class},
                {R.id.layout_profile_my_event, MyEventActivity.class},
                {R.id.layout_profile_point, MyPointActivity.class},
                {R.id.layout_profile_settings, SettingsActivity.class},
                {R.id.layout_profile_feedback, FeedbackActivity.class},
                {R.id.layout_profile_about, AboutActivity.class}};
        for (Object[] row : rows) {
            Intent intent = click((Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity((Class<? extends Activity>) row[1], intent).setup();
        }
        // Every click's intent was popped inside the loop, so anything left here would be an extra
        // start.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        // With a user logged in, the toolbar's notification item is visible and opens the message
        // screen.
        assertTrue(toolbar.getMenu().findItem(R.id.action_notification).isVisible());
        shadowOf(mActivity).clickMenuItem(R.id.action_notification);
        assertEquals(MessageActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the customer-service row and picks list item which in the dialog it shows (0 chat, 1
     * dial, 2 copy, as the test below uses them), then returns the started intent or null.
     */
    private Intent chooseService(int which) {
        mView.findViewById(R.id.layout_profile_customer_service).performClick();
        pick(which);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void customerServiceChoices() throws Exception {
        TestSupport.login(mServer, "13800000002");
        open();
        Intent chat = chooseService(0);
        assertEquals(MQConversationActivity.class.getName(), chat.getComponent().getClassName());
        // Builds the chat screen from the returned intent and reads every visible text, which
        // shows that the user's name, phone and source label were passed along.
        String shown = shown(Robolectric.buildActivity(MQConversationActivity.class, chat).setup().get()
                .getWindow().getDecorView());
        assertTrue(shown, shown.contains("name：小明") && shown.contains("tel：13800000002")
                && shown.contains("source：个人中心"));

        Intent dial = chooseService(1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:00000000000", dial.getDataString());

        // The third choice starts no screen; it copies an id to the clipboard and shows a toast
        // instead.
        assertNull(chooseService(2));
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("example_wechat_id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信用户名已复制\n请在微信中搜索添加", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatAnsweredAfterLeavingOpensNothing() throws Exception {
        // No user is logged in here. The chat choice is picked and the activity is destroyed
        // before the looper runs, so whatever the choice posted arrives after destroy and must not
        // start a screen.
        open();
        mView.findViewById(R.id.layout_profile_customer_service).performClick();
        pick(0);
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void updateBadgeShowsWhenTheServedVersionIsNewerUntilACheckStarts() throws Exception {
        open();
        // The update check runs on AsyncTask's serial executor: once a later task has run, its
        // answer waits on the main looper.
        final CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        // Ten seconds bounds the wait; a false return means the executor never reached this task.
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // With the server's default latest version, the check finds nothing newer, so the badge
        // stays hidden.
        assertEquals(View.GONE, mView.findViewById(R.id.img_check_update_badge).getVisibility());

        // Serving version code 5 makes the check done by the next open() find a newer build.
        mServer.getFirService().setLatestVersion("life.z_turn.app", 5, "2.0.0", "新版本",
                mServer.getBaseUrl() + "fir/download/app-2.0.0.apk");
        // A fresh open() is needed because the check runs as the screen is built, and the first
        // screen's answer is already settled.
        open();
        final View badge = mView.findViewById(R.id.img_check_update_badge);
        TestSupport.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        mView.findViewById(R.id.layout_check_update).performClick();
        // Starting a manual check hides the badge at once, before any answer arrives, and shows
        // the checking toast.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("正在检查是否有更新", ShadowToast.getTextOfLatestToast());
    }
}
