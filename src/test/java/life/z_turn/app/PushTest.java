/*
 * Feeds push broadcasts to the app and checks the notification it posts and the screen that
 * notification opens. push() sends a message broadcast to the app's own package with a JSON
 * content extra, idles the main looper so the receiver runs, and returns the intent saved in
 * notification 1000's PendingIntent. notification() reads that same id every time, so each push
 * replaces the last one; a push that posts nothing is detected when the previous title is still
 * there.
 */
package life.z_turn.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.GiftDetailActivity;
import life.z_turn.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pushShowsNotificationThatOpensEventOrGift() throws Exception {
        Intent intent = push("{\"type\":0,\"data\":{\"eventId\":5},\"title\":\"新活动\",\"desc\":\"读书分享会开始报名\"}");
        Notification notification = notification();
        assertEquals("新活动", shadowOf(notification).getContentTitle().toString());
        assertEquals("读书分享会开始报名", shadowOf(notification).getContentText().toString());
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The event screen loads its details over the network, so assertShows polls until the
        // title arrives.
        assertShows(Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get(),
                R.id.text_title, "读书分享会：城南旧事");

        intent = push("{\"type\":1,\"data\":{\"giftId\":2},\"title\":\"新礼物\",\"desc\":\"保温杯上架\"}");
        assertEquals(GiftDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertShows(Robolectric.buildActivity(GiftDetailActivity.class, intent).setup().get(),
                R.id.text_gift_name, "不锈钢保温杯");

        // A push without desc posts nothing new, so the notification still shows the gift push's
        // title.
        push("{\"type\":0,\"data\":{\"eventId\":5},\"title\":\"缺少描述\"}");
        assertEquals("新礼物", shadowOf(notification()).getContentTitle().toString());

        // Type 2 has no detail screen, so its notification opens MainActivity.
        intent = push("{\"type\":2,\"data\":{},\"title\":\"公告\",\"desc\":\"新版本上线\"}");
        assertEquals("公告", shadowOf(notification()).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    private Intent push(String content) {
        Intent broadcast = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE");
        // Restricting the broadcast to the app's package means only the app's own receiver gets
        // it.
        broadcast.setPackage(app.getPackageName());
        broadcast.putExtra("content", content);
        app.sendBroadcast(broadcast);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reads the intent wrapped by the PendingIntent without firing it.
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    private Notification notification() {
        // Always reads id 1000, so each call sees the newest push; assertNotNull fails the test if
        // nothing was posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1000);
        assertNotNull(notification);
        return notification;
    }

    private static void assertShows(final Activity activity, final int id, String text) throws Exception {
        TestSupport.waitUntil(() -> text.equals(text(activity, id)));
    }
}
