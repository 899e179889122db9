/*
 * Queued runnable that sends one error report and, when the network fails, keeps it through the
 * reporter's ReportStore for the next start. It holds the report as well as the request so that it
 * can save the report.
 */
package im.fir.sdk;

import android.util.Log;

final class SendReportTask
  implements Runnable
{
  final CrashReporter reporter;
  final ErrorReportRequest sender;
  final ErrorReport report;

  SendReportTask(CrashReporter sdk, ErrorReportRequest sender, ErrorReport report)
  {
    this.reporter = sdk;
    this.sender = sender;
    this.report = report;
  }

  /**
   * Only a NetworkException hands the report to the owner's store. After a BadResponseException or
   * any other failure the report is dropped once it is logged.
   */
  public final void run()
  {
    try
    {
      this.sender.send();
    }
    catch (NetworkException ex)
    {
      Log.w("FIR", "Could not send error(s) to BugHD, saving to disk to send later");
      // Runs on TaskQueue's thread, so during a crash the file is written before CrashHandler's
      // wait ends, provided this finishes within its 10 000 ms.
      this.reporter.store.save(this.report);
    }
    catch (BadResponseException ex)
    {
      Log.w("FIR", "Bad response when sending data to BugHD");
    }
    catch (Exception ex)
    {
      SdkLog.error("Problem sending error to BugHD", ex);
    }
  }
}
