package im.fir.sdk;

/**
 * Sends the extra request through c_2.b, off the main thread.
 */
final class h
  implements Runnable
{
  final ar b;

  h(c_2 sdk, ar request)
  {
    this.b = request;
  }

  public final void run()
  {
    c_2.b(this.b);
  }
}
