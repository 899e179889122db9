/*
 * Drives joining events from the detail page through its confirmation dialogs. The cases are free
 * and reward events, a coin cost that is charged or refused, an unpaid yuan cost that ends in a
 * failure dialog, and the login detour. join comes before waitJoined, because the joined label
 * only appears after the confirmed request completes.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.LoginBySmsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinEventTest extends TestSupport {

    /** Opens the event, waits for the join check, taps join and answers the dialog that asks. */
    private Button join(EventDetailActivity a, String asked) throws Exception {
        // Waiting for the button to be enabled keeps the click after the page's join check.
        final Button button = (Button) a.findViewById(R.id.btn_join_now);
        waitUntil(() -> button.isEnabled());
        button.performClick();
        // The dialog text is used as the failure message, so a wrong prompt shows what was
        // actually asked.
        assertTrue(latestDialog(), latestDialog().contains(asked));
        confirm();
        return button;
    }

    private void waitJoined(final Button button) throws Exception {
        waitUntil(() -> "已参与".equals(button.getText().toString()));
        assertTrue(latestDialog().contains("已成功参与该活动"));
    }

    @Test
    public void joinsFreeAndRewardEvents() throws Exception {
        TestSupport.login(mServer, "13800000003");
        waitJoined(join(open(EventDetailActivity.class, 1), "这次活动没有折腾币奖励哦，客官确定参与吗？"));
        waitJoined(join(open(EventDetailActivity.class, 2), "参加此次活动，最高可获得 20 折腾币"));
        final Button again = (Button) open(EventDetailActivity.class, 1).findViewById(R.id.btn_join_now);
        waitUntil(() -> "已参与".equals(again.getText().toString()));
    }

    @Test
    public void coinCostTakesBalanceOrIsRefusedWhenTooLow() throws Exception {
        TestSupport.login(mServer, "13800000002");
        // Event 3 costs 30 coins, and this user is left with 230. The next user has only 20, so
        // the join is refused, the label stays as it was and the balance is unchanged.
        waitJoined(join(open(EventDetailActivity.class, 3), "参与此次活动，需花费 30 折腾币"));
        assertEquals(230, mServer.balanceOf("13800000002"));

        TestSupport.login(mServer, "13800000003");
        Button button = join(open(EventDetailActivity.class, 3), "需花费 30 折腾币");
        waitToast("折腾币余额不足");
        assertEquals("立即参与", button.getText().toString());
        assertEquals(20, mServer.balanceOf("13800000003"));
    }

    @Test
    public void unpaidRmbCostEndsInFailDialog() throws Exception {
        TestSupport.login(mServer, "13800000002");
        final EventDetailActivity a = open(EventDetailActivity.class, 4);
        Button button = join(a, "需花费 68 元");
        // The yuan payment does not complete. A toast shows while it runs, then a failure dialog
        // with an error code follows and the label stays unjoined. Confirming that dialog starts
        // the customer-service conversation.
        waitUntil(() -> latestDialog().contains("充值失败"));
        assertEquals("请稍等", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().contains("错误代码：4000"));
        assertEquals("立即参与", button.getText().toString());
        confirm();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MQConversationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutJoinAsksForLoginFirst() throws Exception {
        EventDetailActivity a = open(EventDetailActivity.class, 1);
        final Button button = (Button) a.findViewById(R.id.btn_join_now);
        button.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The login page is taken from the plain started-activity queue. After a user logs in and
        // RESULT_OK is delivered, the join check runs again and the button becomes enabled.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginBySmsActivity.class.getName(), login.getComponent().getClassName());

        TestSupport.login(mServer, "13800000003");
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitUntil(() -> button.isEnabled());
        button.performClick();
        assertTrue(latestDialog().contains("这次活动没有折腾币奖励哦"));
    }
}
