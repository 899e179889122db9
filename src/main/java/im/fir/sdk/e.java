package im.fir.sdk;

/**
 * Sends the install request through c_2.b, off the main thread.
 */
final class e
  implements Runnable
{
  final ab b;

  e(c_2 sdk, ab request)
  {
    this.b = request;
  }

  public final void run()
  {
    c_2.b(this.b);
  }
}
