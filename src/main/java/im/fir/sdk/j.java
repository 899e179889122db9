package im.fir.sdk;

/**
 * Hands the result of a version check to the callback (posted on the main looper).
 */
final class j
  implements Runnable
{
  final VersionCheckCallback b;
  final String c;

  j(c_2 sdk, VersionCheckCallback callback, String result)
  {
    this.b = callback;
    this.c = result;
  }

  public final void run()
  {
    this.b.onSuccess(this.c);
  }
}
