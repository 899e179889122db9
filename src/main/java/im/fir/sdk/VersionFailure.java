/*
 * Holds a failed version check's callback and exception, and when run passes the exception to the
 * callback's onFail.
 */
package im.fir.sdk;

/**
 * Hands a failed version check to the callback (posted on the main looper).
 */
final class VersionFailure
  implements Runnable
{
  final VersionCheckCallback callback;
  final Exception exception;

  VersionFailure(CrashReporter sdk, VersionCheckCallback callback, Exception exception)
  {
    this.callback = callback;
    this.exception = exception;
  }

  public final void run()
  {
    this.callback.onFail(this.exception);
  }
}
