package im.fir.sdk;

/**
 * Sends the launch request through c_2.b, off the main thread.
 */
final class g
  implements Runnable
{
  final c_2 a;
  final z b;

  g(c_2 sdk, z request)
  {
    this.a = sdk;
    this.b = request;
  }

  public final void run()
  {
    c_2.b(this.b);
  }
}
