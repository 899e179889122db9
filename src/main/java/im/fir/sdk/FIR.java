/*
 * Static entry point that holds one CrashReporter for the application context. init builds it on
 * first use, or when a different application context arrives. checkVersion and getReporter call
 * init first, so either works without an earlier init. All three are synchronized on the class, so
 * concurrent first calls build only one reporter.
 */
package im.fir.sdk;

import android.content.Context;

/**
 * The start of the crash reporter: the app calls init when it starts. It creates the one
 * CrashReporter (the key comes from the manifest meta-data "BUG_HD_SDK_GENERAL_KEY"), which sends
 * the install info and reports uncaught exceptions, and gives access to its version check and its
 * public calls.
 */
public final class FIR
{
  private static CrashReporter reporter;
  private static Context reporterContext;

  /**
   * Creates the CrashReporter once per application.
   */
  public static synchronized void init(Context context)
  {
    Context applicationContext = context.getApplicationContext();
    // Compares by identity: the same application context returns at once, while a different one
    // builds a new CrashReporter, whose register replaces the earlier crash handler instead of
    // stacking a second one.
    if ((reporter != null) && (reporterContext == applicationContext)) {
      return;
    }
    reporter = new CrashReporter(applicationContext);
    reporterContext = applicationContext;
  }

  /**
   * Asks for the newest version of the app appId (started first if the app has not called init).
   * The callback gets onStart at once, then onSuccess or onFail on the main thread.
   */
  public static synchronized void checkVersion(Context context, String appId, int versionCode, VersionCheckCallback callback)
  {
    init(context);
    reporter.checkVersion(appId, versionCode, callback);
  }

  /**
   * Returns the running CrashReporter (started first if the app has not called init). Through it the app
   * reports a caught exception and reads or sets the user fields sent with every report.
   */
  public static synchronized CrashReporter getReporter(Context context)
  {
    init(context);
    return reporter;
  }
}
