/*
 * One single-threaded executor shared by the whole SDK. execute hands tasks to it, and await
 * blocks the caller until all earlier tasks are done. Because tasks run one at a time and in
 * order, no two sends or disk writes overlap.
 */
package im.fir.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks off the main thread, one after another, in the order they were handed in.
 */
final class TaskQueue
{
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "FIR");
      // A daemon thread, so pending tasks never keep the process alive; on a crash, CrashHandler's
      // wait covers that.
      thread.setDaemon(true);
      return thread;
    }
  });

  static void execute(Runnable task)
  {
    EXECUTOR.execute(task);
  }

  /**
   * Waits until every task handed in so far has run, or the time is up.
   */
  static void await(long timeoutMillis)
  {
    // An empty task queued last can finish only after every task before it, so waiting on it waits
    // for all of them.
    Future<?> marker = EXECUTOR.submit(new Runnable()
    {
      public void run()
      {
      }
    });
    try
    {
      marker.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    catch (Exception ex)
    {
      // A timeout or an interruption is logged, and await returns anyway.
      SdkLog.error("Gave up waiting for BugHD tasks", ex);
    }
  }
}
