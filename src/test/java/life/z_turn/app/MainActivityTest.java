/*
 * Checks the bottom tabs of the main screen: it starts on the events tab once its list loads, and
 * each tab click swaps the visible text and the action bar title.
 */
package life.z_turn.app;

import android.view.View;

import life.z_turn.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void startsOnLoadedEventsTabAndSwitchesToGiftsAndProfile() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View tabs = a.findViewById(R.id.layout_container);
        // shown(tabs) is polled because the list fills asynchronously after setup.
        waitUntil(() -> shown(tabs).contains("周末城市定向越野"));
        assertEquals("活动", a.getSupportActionBar().getTitle());

        a.findViewById(R.id.rbtn_tab_gift).performClick();
        waitUntil(() -> shown(tabs).contains("折腾定制帆布包"));
        assertFalse(shown(tabs).contains("周末城市定向越野"));
        assertEquals("礼物", a.getSupportActionBar().getTitle());

        a.findViewById(R.id.rbtn_tab_profile).performClick();
        waitUntil(() -> shown(tabs).contains("未登陆"));
        assertFalse(shown(tabs).contains("折腾定制帆布包"));
        assertEquals("我的", a.getSupportActionBar().getTitle());

        a.findViewById(R.id.rbtn_tab_event).performClick();
        // Waits for the profile text to disappear before checking the events text, because the
        // switch back is not immediate.
        waitUntil(() -> !shown(tabs).contains("未登陆"));
        assertTrue(shown(tabs).contains("周末城市定向越野"));
    }
}
