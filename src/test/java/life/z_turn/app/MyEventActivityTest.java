/*
 * Exercises the my-events screens for a logged-in user: the joined and published record lists, the
 * option dialog on a joined row, event evaluation, attendance records, and logout on a lost
 * session. next checks and consumes the intent a click started, and evaluate fills and submits the
 * evaluation form. published switches to the published tab and waits until its list holds an exact
 * row count. Server state is read back from mServer to prove that evaluations and cancellations
 * were stored.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.EventEvaluateActivity;
import life.z_turn.app.activity.MyEventActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.PublishedRecordFragment;
import life.z_turn.app.helper.UserHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyEventActivityTest extends TestSupport {

    private static Intent next(Activity a, Class<?> expected, int eventId) {
        // Consumes the next started intent, so each call checks a different start. A missing id
        // extra would read as 0 and fail the comparison.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals(eventId, next.getIntExtra("id", 0));
        return next;
    }

    private static Activity evaluate(Activity e, float stars, String content) {
        ((RatingBar) e.findViewById(R.id.rating_bar_score)).setRating(stars);
        ((EditText) e.findViewById(R.id.edit_evaluation)).setText(content);
        // Returns the same activity, so a caller can chain it after start and later check
        // isFinishing.
        e.findViewById(R.id.btn_submit_evaluation).performClick();
        return e;
    }

    @Test
    public void joinedRecordsDetailEvaluateAndCancel() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity a = Robolectric.buildActivity(MyEventActivity.class).setup().get();
        waitRows(a, 2);
        assertEquals("周末城市定向越野", text(row(a, 0), R.id.text_event_title));
        assertEquals("未开始", text(row(a, 0), R.id.text_event_status));
        assertEquals("春季登山徒步", text(row(a, 1), R.id.text_event_title));
        assertEquals("已结束", text(row(a, 1), R.id.text_event_status));

        // A not-yet-started event's dialog offers three choices and an ended one offers two.
        // Option 0 opens the detail, option 1 on the ended row opens evaluation, and option 2 on
        // the not-yet-started row cancels.
        row(a, 0).performClick();
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        pick(0);
        next(a, EventDetailActivity.class, 1);

        row(a, 1).performClick();
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        pick(1);
        // The content is padded with spaces and the rating is the float 4. mServer records the
        // score as 4 followed by the trimmed text, so the screen trims the content and sends a
        // whole-number score.
        Activity e = evaluate(start(next(a, EventEvaluateActivity.class, 6)), 4, " 风景很好 ");
        waitToast("评价成功，感谢客官");
        assertTrue(e.isFinishing());
        assertEquals("4 风景很好", mServer.evaluationOf(2, 6));

        row(a, 0).performClick();
        pick(2);
        confirm();
        waitToast("取消成功");
        waitRows(a, 1);
        assertEquals("春季登山徒步", text(row(a, 0), R.id.text_event_title));
        // A fresh screen also shows one row, so the cancellation reached the server and was not
        // only removed from the local list.
        waitRows(Robolectric.buildActivity(MyEventActivity.class).setup().get(), 1);
    }

    @Test
    public void evaluateNeedsAScoreAndAKnownEvent() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity e = Robolectric.buildActivity(EventEvaluateActivity.class,
                new Intent().putExtra("id", 6)).setup().get();
        // A zero rating is refused locally with an immediate toast, and mServer holds no
        // evaluation afterwards.
        evaluate(e, 0, "没打分");
        assertEquals("\uD83D\uDE0A客官给活动打个分吧", ShadowToast.getTextOfLatestToast());
        assertEquals(null, mServer.evaluationOf(2, 6));
        Activity unknown = Robolectric.buildActivity(EventEvaluateActivity.class,
                new Intent().putExtra("id", 99)).setup().get();
        // Empty text passes with a score of 3. The refusal comes from the server for the unknown
        // id 99, and the screen stays open.
        evaluate(unknown, 3, "");
        waitToast("活动不存在");
        assertFalse(unknown.isFinishing());
    }

    private static PublishedRecordFragment published(final FragmentActivity a, final int rows) throws Exception {
        a.findViewById(R.id.rbtn_published_record).performClick();
        // The click commits the fragment transaction asynchronously, so the test waits for both
        // the fragment and its view.
        TestSupport.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("published_record") != null
                && a.getSupportFragmentManager().findFragmentByTag("published_record").getView() != null);
        final PublishedRecordFragment fragment = (PublishedRecordFragment) a.getSupportFragmentManager()
                .findFragmentByTag("published_record");
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        // With rows above 0, the first view holder must also exist so callers can click it. With
        // 0, the short-circuit avoids waiting for a holder that never appears.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == rows
                && (rows == 0 || list.findViewHolderForAdapterPosition(0) != null));
        return fragment;
    }

    @Test
    public void publishedRecordsOpenTheEvent() throws Exception {
        TestSupport.login(mServer, "13800000002");
        final FragmentActivity a = Robolectric.buildActivity(MyEventActivity.class).setup().get();
        RecyclerView.ViewHolder holder = ((RecyclerView) published(a, 1).getView().findViewById(R.id.recycler_view))
                .findViewHolderForAdapterPosition(0);
        // The joined fragment is hidden, not removed, when the published tab is shown.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("joined_record").isHidden());
        assertEquals("吉他弹唱交流会", text(holder.itemView, R.id.text_event_title));
        holder.itemView.performClick();
        next(a, EventDetailActivity.class, 9);
    }

    @Test
    public void publishedRecordsWithoutUserOrAfterLeavingStayQuiet() throws Exception {
        // Without a logged-in user the list stays empty and the progress bar is gone rather than
        // left showing.
        PublishedRecordFragment none = published(Robolectric.buildActivity(MyEventActivity.class).setup().get(), 0);
        assertEquals(View.GONE, none.getView().findViewById(R.id.layout_progress_bar).getVisibility());

        TestSupport.login(mServer, "13800000002");
        ActivityController<MyEventActivity> screen = Robolectric.buildActivity(MyEventActivity.class).setup();
        PublishedRecordFragment fragment = published(screen.get(), 1);
        // The API property is switched before onRefresh, so that reload goes to NO_SERVER instead
        // of mServer. leaveWhileLoading then takes the screen down while the reload is underway.
        System.setProperty("zturn.api.url", NO_SERVER);
        fragment.onRefresh();
        leaveWhileLoading(screen);
    }

    @Test
    public void attendanceRecordsFromTheMenu() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity a = Robolectric.buildActivity(MyEventActivity.class).setup().get();
        // The menu item starts the attendance screen, which is then built by hand from the
        // recorded intent.
        shadowOf(a).clickMenuItem(R.id.action_attendance_record);
        Activity records = start(shadowOf(a).getNextStartedActivity());
        waitRows(records, 1);
        assertEquals("春季登山徒步", text(row(records, 0), R.id.text_event_title));
        row(records, 0).performClick();
        next(records, EventDetailActivity.class, 6);
    }

    @Test
    public void lostSessionLogsOut() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000002");
        // Saving an altered token makes the server reject the session when the screen loads. The
        // screen then logs out and shows its network-error layout.
        user.setSessionToken("expired");
        UserHelper.saveCurrentUser(RuntimeEnvironment.getApplication(), user);
        Activity a = Robolectric.buildActivity(MyEventActivity.class).setup().get();
        waitToast("登录已失效，请重新登录");
        assertFalse(UserHelper.isLogin(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_network_error).getVisibility());
    }
}
