package im.fir.sdk;

/**
 * The default uncaught-exception handler: it reports the exception through the c_2, waits for the
 * report to be sent (or saved), then hands the exception on to the handler that was there before.
 */
final class r
  implements Thread.UncaughtExceptionHandler
{
  private final c_2 a;
  private final Thread.UncaughtExceptionHandler c;

  private r(c_2 sdk, Thread.UncaughtExceptionHandler previous)
  {
    this.a = sdk;
    this.c = previous;
  }

  static void a(c_2 sdk)
  {
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // A handler registered by an earlier c_2 is replaced, not wrapped, so an exception is reported
    // once.
    if (previous instanceof r)
    {
      previous = ((r)previous).c;
    }
    Thread.setDefaultUncaughtExceptionHandler(new r(sdk, previous));
  }

  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    this.a.a(throwable);
    b.a(10000L);
    if (this.c != null)
    {
      this.c.uncaughtException(thread, throwable);
    }
    else
    {
      System.err.print("Exception in thread \"" + thread.getName() + "\" ");
      throwable.printStackTrace();
    }
  }
}
