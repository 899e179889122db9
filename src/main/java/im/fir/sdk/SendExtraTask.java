/*
 * Queued runnable that sends the extra request; its answer and any failure end in sendRequest, and
 * nothing is saved for retry.
 */
package im.fir.sdk;

/**
 * Sends the extra request through CrashReporter.sendRequest, off the main thread.
 */
final class SendExtraTask
  implements Runnable
{
  final ExtraRequest request;

  SendExtraTask(CrashReporter sdk, ExtraRequest request)
  {
    this.request = request;
  }

  public final void run()
  {
    CrashReporter.sendRequest(this.request);
  }
}
