package im.fir.sdk;

/**
 * Sends the install request through c_2.b, off the main thread.
 */
final class e
  implements Runnable
{
  final c_2 a;
  final ab b;

  e(c_2 sdk, ab request)
  {
    this.a = sdk;
    this.b = request;
  }

  public final void run()
  {
    c_2.b(this.b);
  }
}
