package im.fir.sdk;

import java.util.HashMap;

/**
 * Detail fields that go with one report made through CrashReporter.report(Throwable,
 * ReportDetail). They are sent as "detail".
 */
public class ReportDetail extends HashMap<String, String>
{
}
