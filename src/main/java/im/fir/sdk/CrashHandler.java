/*
 * Process-wide hook: register() installs it as the default handler and keeps the handler that was
 * there before, so the chain stays intact. On a crash it queues a fatal report on TaskQueue. It
 * then blocks the dying thread for up to 10 000 ms, so the worker can send or save the report
 * before the exception moves on.
 */
package im.fir.sdk;

/**
 * The default uncaught-exception handler: it reports the exception through the CrashReporter,
 * waits for the report to be sent (or saved), then hands the exception on to the handler that was
 * there before.
 */
final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  private final CrashReporter reporter;
  private final Thread.UncaughtExceptionHandler previous;

  private CrashHandler(CrashReporter sdk, Thread.UncaughtExceptionHandler previous)
  {
    this.reporter = sdk;
    this.previous = previous;
  }

  static void register(CrashReporter sdk)
  {
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // A handler registered by an earlier CrashReporter is replaced, not wrapped, so an exception is
    // reported once.
    if (previous instanceof CrashHandler)
    {
      previous = ((CrashHandler)previous).previous;
    }
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(sdk, previous));
  }

  public final void uncaughtException(Thread thread, Throwable throwable)
  {
    this.reporter.reportCrash(throwable);
    // TaskQueue's thread is a daemon, so without this wait the process could end before the queued
    // send, or its save to disk, had run.
    TaskQueue.await(10000L);
    if (this.previous != null)
    {
      this.previous.uncaughtException(thread, throwable);
    }
    else
    {
      // With no earlier handler, the thread name and the trace go to standard error in the usual
      // uncaught-exception form.
      System.err.print("Exception in thread \"" + thread.getName() + "\" ");
      throwable.printStackTrace();
    }
  }
}
