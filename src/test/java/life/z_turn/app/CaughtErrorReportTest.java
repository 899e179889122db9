/*
 * Checks that a caught exception, handed to the crash reporter with extra detail, reaches the
 * StubServer as a single non-fatal JSON report. The report also carries the user set beforehand.
 * The user is set before reporting so that the report can include it. The test then polls the
 * server's report list and reads the first entry.
 */
package life.z_turn.app;

import com.google.gson.JsonObject;

import im.fir.sdk.FIR;
import im.fir.sdk.CrashReporter;
import im.fir.sdk.ReportDetail;
import im.fir.sdk.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FirService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CaughtErrorReportTest extends TestSupport {

    @Test
    public void caughtExceptionWithDetailReachesServerWithTheUser() throws Exception {
        CrashReporter reporter = FIR.getReporter(RuntimeEnvironment.getApplication());
        UserInfo user = new UserInfo();
        user.put("name", "小明");
        reporter.setUser(user);
        ReportDetail detail = new ReportDetail();
        detail.put("screen", "订单");
        try {
            // Parsing a non-number throws NumberFormatException, and the assertion below matches
            // its message exactly.
            Integer.parseInt("abc");
        } catch (NumberFormatException e) {
            reporter.report(e, detail);
        }

        final FirService fir = mServer.getFirService();
        TestSupport.waitUntil(() -> !fir.getReports().isEmpty());
        JsonObject report = fir.getReports().get(0);
        assertEquals("java.lang.NumberFormatException", report.get("exception").getAsString());
        assertEquals("For input string: \"abc\"", report.get("message").getAsString());
        assertFalse(report.get("fatal").getAsBoolean());
        assertEquals("订单", report.getAsJsonObject("detail").get("screen").getAsString());
        assertEquals("小明", report.getAsJsonObject("user").get("name").getAsString());
    }
}
