package im.fir.sdk;

import android.content.Context;

/**
 * The start of the crash reporter: the app calls init when it starts. It creates the one c_2 (the
 * key comes from the manifest meta-data "BUG_HD_SDK_GENERAL_KEY"), which sends the install info and
 * reports uncaught exceptions, and gives access to its version check and its public calls.
 */
public final class FIR
{
  private static c_2 a;
  private static Context b;

  /**
   * Creates the c_2 once per application.
   */
  public static synchronized void init(Context context)
  {
    Context applicationContext = context.getApplicationContext();
    if ((a != null) && (b == applicationContext)) {
      return;
    }
    a = new c_2(applicationContext);
    b = applicationContext;
  }

  /**
   * Asks for the newest version of the app appId (started first if the app has not called init).
   * The callback gets onStart at once, then onSuccess or onFail on the main thread.
   */
  public static synchronized void checkVersion(Context context, String appId, int versionCode, VersionCheckCallback callback)
  {
    init(context);
    a.a(appId, versionCode, callback);
  }

  /**
   * Returns the running c_2 (started first if the app has not called init). Through it the app
   * reports a caught exception and reads or sets the user fields sent with every report.
   */
  public static synchronized c_2 getReporter(Context context)
  {
    init(context);
    return a;
  }
}
