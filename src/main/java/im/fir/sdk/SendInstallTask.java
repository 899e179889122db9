/*
 * Queued runnable that sends the install request; its answer and any failure end in sendRequest,
 * and nothing is saved for retry.
 */
package im.fir.sdk;

/**
 * Sends the install request through CrashReporter.sendRequest, off the main thread.
 */
final class SendInstallTask
  implements Runnable
{
  final InstallRequest request;

  SendInstallTask(CrashReporter sdk, InstallRequest request)
  {
    this.request = request;
  }

  public final void run()
  {
    CrashReporter.sendRequest(this.request);
  }
}
