package im.fir.sdk;

/**
 * Hands a failed version check to the callback (posted on the main looper).
 */
final class i
  implements Runnable
{
  final VersionCheckCallback b;
  final Exception c;

  i(c_2 sdk, VersionCheckCallback callback, Exception exception)
  {
    this.b = callback;
    this.c = exception;
  }

  public final void run()
  {
    this.b.onFail(this.c);
  }
}
