/*
 * Queued runnable that sends the launch request; its answer and any failure end in sendRequest,
 * and nothing is saved for retry.
 */
package im.fir.sdk;

/**
 * Sends the launch request through CrashReporter.sendRequest, off the main thread.
 */
final class SendLaunchTask
  implements Runnable
{
  final LaunchRequest request;

  SendLaunchTask(CrashReporter sdk, LaunchRequest request)
  {
    this.request = request;
  }

  public final void run()
  {
    CrashReporter.sendRequest(this.request);
  }
}
