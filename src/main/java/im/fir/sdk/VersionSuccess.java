/*
 * Holds a version check's callback and result body, and when run passes the body text to the
 * callback's onSuccess.
 */
package im.fir.sdk;

/**
 * Hands the result of a version check to the callback (posted on the main looper).
 */
final class VersionSuccess
  implements Runnable
{
  final VersionCheckCallback callback;
  final String result;

  VersionSuccess(CrashReporter sdk, VersionCheckCallback callback, String result)
  {
    this.callback = callback;
    this.result = result;
  }

  public final void run()
  {
    this.callback.onSuccess(this.result);
  }
}
