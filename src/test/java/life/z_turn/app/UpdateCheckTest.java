/*
 * Checks the manual update check on the profile tab. setUp opens MainActivity and switches to the
 * profile tab so the update row exists; each test then sets what the server's update service
 * reports and clicks that row. A newer served version must show a dialog whose confirm button
 * opens the download URL, while the same version or an unreachable server must end in a toast with
 * no dialog.
 */
package life.z_turn.app;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import life.z_turn.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends TestSupport {

    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbtn_tab_profile).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsDialogThatOpensDownload() throws Exception {
        String url = mServer.getBaseUrl() + "fir/download/app-1.1.0.apk";
        // Version code 2 is served as newer than the app's own build.
        mServer.getFirService().setLatestVersion("life.z_turn.app", 2, "1.1.0", "修复了一些问题", url);
        main.findViewById(R.id.layout_check_update).performClick();
        assertEquals("正在检查是否有更新", ShadowToast.getTextOfLatestToast());
        // The answer comes back from a background thread, so this polls until the dialog exists.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("修复了一些问题", dialogText(android.R.id.message));
        assertTrue(dialogText(android.support.v7.appcompat.R.id.alertTitle).contains("1.1.0"));
        confirm();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void sameVersionAndFailuresShowToasts() throws Exception {
        main.findViewById(R.id.layout_check_update).performClick();
        waitToast("已是最新版本");

        // Stopping the server makes the next check fail to connect; ShadowDialog is reset for each
        // test, so null shows that no dialog appeared in this test.
        mServer.stop();
        main.findViewById(R.id.layout_check_update).performClick();
        waitToast(main.getString(R.string.network_error_tip));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
