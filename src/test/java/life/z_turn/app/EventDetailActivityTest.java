/*
 * Checks what the event page shows for different fixture events, and how its join button reacts to
 * event state and to who is logged in. open builds the page for an event id, so each id stands for
 * a server fixture with known fields, and a missing id gives the error view. Where the page
 * depends on the per-user join check, the test waits for the button to become enabled before
 * reading its label.
 */
package life.z_turn.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.entity.JoinedRecordEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserJoinedRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest extends TestSupport {

    @Test
    public void showsEventAndOpensCustomerServiceWithItsFields() throws Exception {
        EventDetailActivity a = open(EventDetailActivity.class, 1);
        assertEquals("周末城市定向越野", text(a, R.id.text_title));
        assertTrue(text(a, R.id.text_basic_information).startsWith("时间：本周六 09:00-12:00\n地点："));
        assertTrue(text(a, R.id.text_introduce).startsWith("以小组为单位，手持地图寻找散落在公园里的打卡点。\n不需要"));
        assertEquals("请穿运动鞋，自带饮用水；雨天活动顺延。", text(a, R.id.text_notice));
        assertEquals(View.GONE, a.findViewById(R.id.layout_reward).getVisibility());
        assertTrue(shown(a.findViewById(R.id.layout_organizers)).contains("折腾团队"));
        assertTrue(shown(a.findViewById(R.id.layout_sponsors)).contains("单车驿站"));
        assertEquals("立即参与", text(a, R.id.btn_join_now));
        assertTrue(a.findViewById(R.id.btn_join_now).isClickable());

        final ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        assertEquals("1/2", text(a, R.id.text_img_index));
        // The pager starts on image 1 of 2. Waiting for a drawable 480 wide confirms the first
        // image has loaded from the server before the page is turned.
        waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth() == 480);
        pager.setCurrentItem(1);
        assertEquals("2/2", text(a, R.id.text_img_index));

        a.findViewById(R.id.btn_customer_service).performClick();
        // The conversation screen is started only after some asynchronous work, so the test waits
        // for an Intent to appear before taking it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MQConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation page is built from that Intent. Its text must hold one key：value line
        // per event field, and a free event sends 0 for the reward and point fields.
        String lines = shown(Robolectric.buildActivity(MQConversationActivity.class, chat).setup().get()
                .getWindow().getDecorView());
        assertTrue(lines, lines.contains("source：周末城市定向越野\n") && lines.contains("rewardType：0\n")
                && lines.contains("points：0\n") && lines.contains("pointType：0\n"));
    }

    @Test
    public void showsRewardOrCostAndEveryOrganizer() throws Exception {
        EventDetailActivity a = open(EventDetailActivity.class, 2);
        // The reward block's lines are joined with spaces so that the label and the amount compare
        // as one string.
        assertEquals("奖励 20 折腾币", shown(a.findViewById(R.id.layout_reward)).trim().replace("\n", " "));
        String organizers = shown(a.findViewById(R.id.layout_organizers));
        assertTrue(organizers.contains("折腾团队") && organizers.contains("绿色行动社"));
        assertEquals(View.GONE, a.findViewById(R.id.layout_sponsors).getVisibility());
        a = open(EventDetailActivity.class, 4);
        assertEquals("需花费 68 元", shown(a.findViewById(R.id.layout_reward)).trim().replace("\n", " "));
        a = open(EventDetailActivity.class, 99);
        assertEquals("活动不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_network_error).getVisibility());
    }

    @Test
    public void joinButtonFollowsStatusCapacityOwnerAndJoinedState() throws Exception {
        // Each pair is an event id and the label its status produces. None of these buttons may be
        // clickable.
        String[][] cases = {{"7", "进行中"}, {"8", "无需报名"}, {"5", "人数已满"}};
        for (String[] c : cases) {
            EventDetailActivity a = open(EventDetailActivity.class, Integer.parseInt(c[0]));
            assertEquals(c[1], text(a, R.id.btn_join_now));
            assertFalse(a.findViewById(R.id.btn_join_now).isClickable());
        }
        TestSupport.login(mServer, "13800000001");
        // For the user who published event 1, the button is disabled outright, not only made
        // unclickable.
        EventDetailActivity own = open(EventDetailActivity.class, 1);
        assertEquals("这是你发布的活动", text(own, R.id.btn_join_now));
        assertFalse(own.findViewById(R.id.btn_join_now).isEnabled());

        SimpleUserEntity joined = TestSupport.login(mServer, "13800000002");
        final EventDetailActivity shown = open(EventDetailActivity.class, 1);
        // Becoming enabled marks the end of the join check. This user has already joined, so the
        // joined label and a success dialog follow.
        waitUntil(() -> shown.findViewById(R.id.btn_join_now).isEnabled());
        assertEquals("已参与", text(shown, R.id.btn_join_now));
        assertFalse(shown.findViewById(R.id.btn_join_now).isClickable());
        assertTrue(latestDialog().contains("已成功参与该活动"));

        // A user who cancelled a join finds the event full again.
        JoinedRecordEntity cancel = new JoinedRecordEntity();
        cancel.setJoinedStatusType(1);
        SimpleUserEntity left = TestSupport.login(mServer, "13800000003");
        RetrofitManager.create(UserJoinedRecordService.class).cancelJoined(left.getId(), left.getSessionToken(), 1, cancel)
                .toBlocking().first();
        RetrofitManager.create(UserJoinedRecordService.class).createJoinedRecord(joined.getId(), joined.getSessionToken(), 5, "")
                .toBlocking().first();
        // The last login was the user who cancelled, so that user sees this page after another
        // user has taken a place in event 5.
        final EventDetailActivity full = open(EventDetailActivity.class, 5);
        waitUntil(() -> full.findViewById(R.id.btn_join_now).isEnabled());
        assertEquals("人数已满", text(full, R.id.btn_join_now));
        assertFalse(full.findViewById(R.id.btn_join_now).isClickable());
    }
}
