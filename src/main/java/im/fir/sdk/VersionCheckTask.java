/*
 * Queued runnable behind checkVersion. It sends one version request built from the reporter's
 * settings, the app's package name, appId and version, then parses the answer with VersionAnswer.
 * Both the result and any failure are posted through a Handler on the main looper, not run on
 * TaskQueue's thread.
 */
package im.fir.sdk;

import android.os.Handler;
import android.os.Looper;

final class VersionCheckTask
  implements Runnable
{
  final CrashReporter reporter;
  final String appId;
  final int version;
  final VersionCheckCallback callback;

  VersionCheckTask(CrashReporter sdk, String appId, int version, VersionCheckCallback callback)
  {
    this.reporter = sdk;
    this.appId = appId;
    this.version = version;
    this.callback = callback;
  }

  /**
   * A result goes to VersionSuccess only when it is non-null. A null result with no exception
   * leaves the callback with no reply after onStart.
   */
  public final void run()
  {
    try
    {
      // The send and the parse both run on TaskQueue's thread; parse returns null when the answer
      // has no "version_code".
      String versionJson = VersionAnswer.parse(new VersionRequest(this.reporter.settings, this.reporter.appInfo.getPackageName(), this.appId, this.version).send());
      if ((versionJson != null) && (this.callback != null)) {
        new Handler(Looper.getMainLooper()).post(new VersionSuccess(this.reporter, this.callback, versionJson));
      }

    }
    catch (NetworkException ex)
    {
      // Every failure type is posted to VersionFailure on the main looper.
      if (this.callback != null) {
        new Handler(Looper.getMainLooper()).post(new VersionFailure(this.reporter, this.callback, ex));
      }
    }
    catch (BadResponseException ex)
    {
      if (this.callback != null) {
        new Handler(Looper.getMainLooper()).post(new VersionFailure(this.reporter, this.callback, ex));
      }
    }
    catch (Exception ex)
    {
      if (this.callback != null) {
        new Handler(Looper.getMainLooper()).post(new VersionFailure(this.reporter, this.callback, ex));
      }
    }
  }
}
