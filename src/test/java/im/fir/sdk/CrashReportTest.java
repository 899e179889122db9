/*
 * Robolectric tests that the crash reporter announces the install on start and sends an uncaught
 * exception to the FIR server run by the tests. When that server is down, the report is kept on
 * disk and sent on the next start. The class sits in im.fir.sdk so it can create CrashReporter
 * without an import. mServer, startServer and waitUntil come from TestSupport.
 */
package im.fir.sdk;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.File;

import life.z_turn.app.TestSupport;
import life.z_turn.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FirService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends TestSupport {

    private Thread.UncaughtExceptionHandler previous;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler keeps the thrown test exceptions from reaching the runner. It is
        // installed before the activity starts, and tearDown puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
        // Building MainActivity triggers the install report that the first test waits for.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void startSendsInstallInfoAndCrashReachesServer() throws Exception {
        final FirService fir = mServer.getFirService();
        TestSupport.waitUntil(() -> !fir.getInstalls().isEmpty());
        JsonObject install = fir.getInstalls().get(0);
        assertEquals("zturn-local-key", install.get("key").getAsString());
        assertEquals("life.z_turn.app", install.getAsJsonObject("app").get("bundle_id").getAsString());
        assertEquals("1.0.0", install.getAsJsonObject("app").get("version_name").getAsString());

        crash("崩溃了");
        // Checked without waiting, so the report must already have been sent before crash
        // returned.
        assertEquals(1, fir.getReports().size());
        JsonObject report = fir.getReports().get(0);
        assertEquals("java.lang.IllegalStateException", report.get("exception").getAsString());
        assertEquals("崩溃了", report.get("message").getAsString());
        assertTrue(report.get("fatal").getAsBoolean());
        assertEquals("zturn-local-key", report.get("key").getAsString());
    }

    @Test
    public void reportMadeWhileServerDownIsSentOnNextStart() throws Exception {
        mServer.stop();
        crash("离线时崩溃");
        File kept = new File(app.getFilesDir(), "fir_reports");
        // Exactly one file is kept in the app's fir_reports directory while the server is down.
        assertEquals(1, kept.list().length);

        mServer = TestSupport.startServer();
        // A new CrashReporter acts as the next start, and creating it sends the kept report.
        new CrashReporter(app);
        final FirService fir = mServer.getFirService();
        TestSupport.waitUntil(() -> !fir.getInstalls().isEmpty() && !fir.getReports().isEmpty());
        assertEquals("离线时崩溃", fir.getReports().get(0).get("message").getAsString());
        assertEquals(1, fir.getReports().size());
        // A count of one and an empty directory show the kept report was sent once and then
        // deleted.
        assertEquals(0, kept.list().length);
    }

    private static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // join returns only after the dying thread has run the uncaught-exception handler, so the
        // report has been handled by then.
        thread.join();
    }
}
