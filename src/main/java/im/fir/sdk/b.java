package im.fir.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks off the main thread, one after another, in the order they were handed in.
 */
final class b
{
  private static final ExecutorService a = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "FIR");
      thread.setDaemon(true);
      return thread;
    }
  });

  static void a(Runnable task)
  {
    a.execute(task);
  }

  /**
   * Waits until every task handed in so far has run, or the time is up.
   */
  static void a(long timeoutMillis)
  {
    Future<?> marker = a.submit(new Runnable()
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
      ah.a("Gave up waiting for BugHD tasks", ex);
    }
  }
}
