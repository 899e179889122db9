package life.z_turn.app;

import com.google.gson.JsonObject;

import im.fir.sdk.FIR;
import im.fir.sdk.al;
import im.fir.sdk.c_2;
import im.fir.sdk.t;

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
        c_2 reporter = FIR.getReporter(RuntimeEnvironment.getApplication());
        t user = new t();
        user.put("name", "小明");
        reporter.a(user);
        al detail = new al();
        detail.put("screen", "订单");
        try {
            Integer.parseInt("abc");
        } catch (NumberFormatException e) {
            reporter.a(e, detail);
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
