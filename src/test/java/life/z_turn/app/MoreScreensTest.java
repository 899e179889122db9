/*
 * Covers the secondary screens: settings, messages, feedback, the chat opened from event
 * publishing, and the about page. The settings test is the long one. It flips the notification and
 * Wi-Fi image switches on fresh SettingsActivity instances, then checks their effect in two
 * places: a real login through loginOnScreen, and the image in the first published-events row,
 * found by publishedList and publishedImage and compared by drawable class name. The other tests
 * check toasts, clipboard contents and the intents the screens start. The feedback test stops and
 * restarts mServer to cover a failed send and then a successful one.
 */
package life.z_turn.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.tencent.android.tpush.XGPushManager;

import life.z_turn.app.activity.AboutActivity;
import life.z_turn.app.activity.FeedbackActivity;
import life.z_turn.app.activity.LoginBySmsActivity;
import life.z_turn.app.activity.MessageActivity;
import life.z_turn.app.activity.MyEventActivity;
import life.z_turn.app.activity.PublishEventActivity;
import life.z_turn.app.activity.SettingsActivity;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.SmsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest extends TestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        XGPushManager.registerPush(app, null);
    }

    @Test
    public void settingsSwitchesChangePushOnLoginAndPublishedImages() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first click turns notifications off, so the login that follows sets no alias.
        settings.findViewById(R.id.switch_notification).performClick();
        loginOnScreen("13911110001");
        assertNotEquals("13911110001", XGPushManager.getAlias());

        // Reports an active, connected Wi-Fi network, so the Wi-Fi image setting alone decides
        // whether images load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // Logs in without the UI, because the published list needs a current user to have rows.
        TestSupport.login(mServer, "13800000002");
        // Off by default, so nothing loads on Wi-Fi; a load would change the drawable at once.
        assertEquals("BitmapDrawable", drawable(publishedImage(publishedList())));

        // A fresh settings screen reads the stored state, so this second click turns notifications
        // back on. The alias check at the end depends on it.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.switch_notification).performClick();
        settings.findViewById(R.id.switch_wifi_loading_img).performClick();
        RecyclerView list = publishedList();
        final ImageView image = publishedImage(list);
        // The image loads asynchronously, so the test polls until the drawable class changes.
        TestSupport.waitUntil(() -> drawable(image).equals("PicassoDrawable"));
        // Switched off again, a row bound anew drops the image it showed.
        settings.findViewById(R.id.switch_wifi_loading_img).performClick();
        // Binding row 0 again by hand makes the adapter re-run its binding with the switch now
        // off, without recreating the list.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0);
        assertEquals("BitmapDrawable", drawable(image));
        loginOnScreen("13911110002");
        assertEquals("13911110002", XGPushManager.getAlias());
    }

    private void loginOnScreen(String phone) throws Exception {
        // Requests the code straight through the Retrofit service and blocks on the first result,
        // which skips the code button and its countdown. After this, lastSmsCode has a code to
        // return.
        RetrofitManager.create(SmsService.class).requestLoginSmsCode(phone).toBlocking().first();
        final LoginBySmsActivity login = Robolectric.buildActivity(LoginBySmsActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_mobile_phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_login_code)).setText(mServer.lastSmsCode(phone));
        login.findViewById(R.id.btn_login_login).performClick();
        TestSupport.waitUntil(login::isFinishing);
    }

    private RecyclerView publishedList() throws Exception {
        MyEventActivity myEvent = Robolectric.buildActivity(MyEventActivity.class).setup().get();
        myEvent.findViewById(R.id.rbtn_published_record).performClick();
        // Runs the queued main-thread work, including the fragment transaction the click started,
        // so findFragmentByTag can find the fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) myEvent.getSupportFragmentManager()
                .findFragmentByTag("published_record").getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static ImageView publishedImage(RecyclerView list) {
        return (ImageView) list.getChildAt(0).findViewById(R.id.image_event_card);
    }

    private static String drawable(ImageView image) {
        // Returns none when the view has no drawable, otherwise the drawable's simple class name.
        // The settings test tells a loaded image (PicassoDrawable) from an unloaded one
        // (BitmapDrawable) this way.
        return image.getDrawable() == null ? "none" : image.getDrawable().getClass().getSimpleName();
    }

    @Test
    public void messagesShowNone() {
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals("暂无消息", text(messages, R.id.text_no_message));
    }

    @Test
    public void feedbackRefusesEmptyAndReachesServer() throws Exception {
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText edit = (EditText) feedback.findViewById(R.id.edit_feedback);
        // Whitespace-only text counts as empty, so the send is refused locally and the toast
        // appears at once.
        edit.setText("   ");
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        assertEquals("\uD83D\uDE0A客官还没有写下反馈内容哦", ShadowToast.getTextOfLatestToast());

        // With the server stopped the send fails. The screen stays open and keeps the typed text,
        // which the retry below relies on.
        mServer.stop();
        edit.setText("希望多办户外活动");
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        waitToast(app.getString(R.string.network_error_tip));
        assertFalse(feedback.isFinishing());

        // A fresh server replaces mServer, and the same text is sent again without retyping.
        mServer = TestSupport.startServer();
        feedback.findViewById(R.id.btn_send_feedback).performClick();
        TestSupport.waitUntil(feedback::isFinishing);
        assertEquals("感谢客官的反馈", ShadowToast.getTextOfLatestToast());
        // Only the successful send reached the new server, so it holds exactly one entry.
        assertEquals("[希望多办户外活动]", mServer.feedbackContents().toString());
    }

    @Test
    public void publishEventOpensChatTaggedWithUser() throws Exception {
        TestSupport.login(mServer, "13800000003");
        PublishEventActivity publish = Robolectric.buildActivity(PublishEventActivity.class).setup().get();
        publish.findViewById(R.id.btn_publish_event).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        TestSupport.waitUntil(() -> shadowOf(publish).peekNextStartedActivity() != null);
        Intent intent = shadowOf(publish).getNextStartedActivity();
        assertEquals(MQConversationActivity.class.getName(), intent.getComponent().getClassName());
        // Building the chat activity from that intent and reading its whole window text shows the
        // extras it was given: the source page and the logged-in user's name and phone.
        String shown = shown(Robolectric.buildActivity(MQConversationActivity.class, intent).setup().get()
                .getWindow().getDecorView());
        assertTrue(shown, shown.contains("source：活动发布页") && shown.contains("name：阿花")
                && shown.contains("tel：13800000003"));
    }

    @Test
    public void aboutShowsVersionCopiesAndDialogs() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.0.0", text(about, R.id.text_app_version));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Each click copies a number to the clipboard and shows a toast naming which one was
        // copied.
        about.findViewById(R.id.llayout_product_communication).performClick();
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ群号已复制", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.llayout_contact_us).performClick();
        assertEquals("10000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ号已复制", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.llayout_market_cooperation).performClick();
        // button presses the given button of the dialog the click opened. On the join dialog, the
        // neutral button opens a web page instead of mail.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:12300000000", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.llayout_join_us).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("mailto:join@mail.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.llayout_join_us).performClick();
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://jobs.example/company.html", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.llayout_support_us).performClick();
        assertEquals("market://details?id=life.z_turn.app", shadowOf(about).getNextStartedActivity().getDataString());

        // With checkActivities on, Robolectric starts only intents that resolve to an installed
        // activity. The market and mail intents therefore fail here, and the screen shows a toast
        // instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.llayout_support_us).performClick();
        assertEquals("未安装应用市场", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.llayout_join_us).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("未安装邮件应用", ShadowToast.getTextOfLatestToast());
    }
}
