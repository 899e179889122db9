/*
 * Tests the events list inside MainActivity: paging on scroll, pull-to-refresh, the error and
 * empty views, and opening an event. The server's event count is set before start(), because the
 * fragment loads its first page while the activity is being built. Row counts come from the
 * adapter. With 20 events the first page gives 16 rows and the full list gives 21, while no events
 * give 1, so one row is counted beyond the loaded events.
 */
package life.z_turn.app;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.MainActivity;
import life.z_turn.app.fragment.EventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest extends TestSupport {

    private MainActivity mActivity;
    private EventFragment mFragment;
    private RecyclerView mList;

    /**
     * The fragment is looked up by its "event" tag. Its view exists once setup() has taken the
     * activity through resume.
     */
    private void start() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mFragment = (EventFragment) mActivity.getSupportFragmentManager().findFragmentByTag("event");
        mList = (RecyclerView) mFragment.getView().findViewById(R.id.recycler_view);
    }

    private void waitForRows(final int rows) throws Exception {
        waitUntil(() -> mList.getAdapter().getItemCount() == rows);
    }

    /**
     * Sets the spinner to showing and calls onRefresh directly, since no swipe gesture is
     * simulated.
     */
    private void refresh() {
        ((SwipeRefreshLayout) mFragment.getView().findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        mFragment.onRefresh();
    }

    @Test
    public void pagesOnScrollRefreshesAndOpensTappedEvent() throws Exception {
        mServer.setEventCountForTest(20);
        start();
        waitForRows(16);
        assertTrue(shown(mList).contains("周末城市定向越野\n"));
        mList.scrollBy(0, 100000);
        waitForRows(21);
        mList.scrollBy(0, 100000);
        // (?s) lets .* cross line breaks. The shown text must end with the no-more line, right
        // after the last event.
        waitUntil(() -> shown(mList).matches("(?s).*周末城市定向越野 20\n.*没有更多活动了\n"));

        refresh();
        waitForRows(16);
        assertFalse(((SwipeRefreshLayout) mFragment.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        mList.scrollToPosition(0);
        // After scrolling back to the top, row 1 must be bound before its view can be clicked.
        // Clicking it opens the second event.
        waitUntil(() -> mList.findViewHolderForAdapterPosition(1) != null);
        mList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        final EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitUntil(() -> "校园环保志愿行动".equals(text(detail, R.id.text_title)));
    }

    @Test
    public void networkErrorViewRetriesAndFailedRefreshKeepsList() throws Exception {
        mServer.setEventCountForTest(20);
        System.setProperty("zturn.api.url", NO_SERVER);
        start();
        final View error = mFragment.getView().findViewById(R.id.layout_network_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        System.setProperty("zturn.api.url", mServer.getBaseUrl());
        error.performClick();
        waitForRows(16);
        assertEquals(View.GONE, error.getVisibility());

        System.setProperty("zturn.api.url", NO_SERVER);
        // A failed refresh shows a toast but keeps the 16 rows already shown. Paging works again
        // once the URL is restored.
        refresh();
        waitToast("网络异常，请检查网络后重试");
        assertEquals(16, mList.getAdapter().getItemCount());
        System.setProperty("zturn.api.url", mServer.getBaseUrl());
        mList.scrollBy(0, 100000);
        waitForRows(21);
    }

    @Test
    public void emptyListShowsEmptyView() throws Exception {
        mServer.setEventCountForTest(0);
        start();
        final View empty = mFragment.getView().findViewById(R.id.layout_empty_data);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(1, mList.getAdapter().getItemCount());
    }
}
