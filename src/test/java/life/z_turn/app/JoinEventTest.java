package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.LoginBySmsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static life.z_turn.app.EventDetailActivityTest.latestDialog;
import static life.z_turn.app.EventDetailActivityTest.open;
import static life.z_turn.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinEventTest {

    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Opens the event, waits for the join check, taps join and answers the dialog that asks. */
    private Button join(EventDetailActivity a, String asked) throws Exception {
        final Button button = (Button) a.findViewById(R.id.btn_join_now);
        waitUntil(() -> button.isEnabled());
        button.performClick();
        assertTrue(latestDialog(), latestDialog().contains(asked));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return button;
    }

    private void waitJoined(final Button button) throws Exception {
        waitUntil(() -> "已参与".equals(button.getText().toString()));
        assertTrue(latestDialog().contains("已成功参与该活动"));
    }

    @Test
    public void joinsFreeAndRewardEvents() throws Exception {
        TestSupport.login(mServer, "13800000003");
        waitJoined(join(open(1), "这次活动没有折腾币奖励哦，客官确定参与吗？"));
        waitJoined(join(open(2), "参加此次活动，最高可获得 20 折腾币"));
        final Button again = (Button) open(1).findViewById(R.id.btn_join_now);
        waitUntil(() -> "已参与".equals(again.getText().toString()));
    }

    @Test
    public void coinCostTakesBalanceOrIsRefusedWhenTooLow() throws Exception {
        TestSupport.login(mServer, "13800000002");
        waitJoined(join(open(3), "参与此次活动，需花费 30 折腾币"));
        assertEquals(230, mServer.balanceOf("13800000002"));

        TestSupport.login(mServer, "13800000003");
        Button button = join(open(3), "需花费 30 折腾币");
        waitUntil(() -> "折腾币余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("立即参与", button.getText().toString());
        assertEquals(20, mServer.balanceOf("13800000003"));
    }

    @Test
    public void unpaidRmbCostEndsInFailDialog() throws Exception {
        TestSupport.login(mServer, "13800000002");
        final EventDetailActivity a = open(4);
        Button button = join(a, "需花费 68 元");
        waitUntil(() -> latestDialog().contains("充值失败"));
        assertEquals("请稍等", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().contains("错误代码：4000"));
        assertEquals("立即参与", button.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MQConversationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutJoinAsksForLoginFirst() throws Exception {
        EventDetailActivity a = open(1);
        final Button button = (Button) a.findViewById(R.id.btn_join_now);
        button.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginBySmsActivity.class.getName(), login.getComponent().getClassName());

        TestSupport.login(mServer, "13800000003");
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitUntil(() -> button.isEnabled());
        button.performClick();
        assertTrue(latestDialog().contains("这次活动没有折腾币奖励哦"));
    }
}
