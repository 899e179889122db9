package im.fir.sdk;

/**
 * Sends the launch request through c_2.b, off the main thread.
 */
final class g
  implements Runnable
{
  final z b;

  g(c_2 sdk, z request)
  {
    this.b = request;
  }

  public final void run()
  {
    c_2.b(this.b);
  }
}
