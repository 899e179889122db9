/*
 * Turns one ErrorReport into JSON and POSTs it to "crashes" through ApiRequest.request. The static
 * post lets ReportStore resend stored JSON without an ErrorReport object. setReport must be called
 * before send.
 */
package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends one error report to the crash report endpoint.
 */
final class ErrorReportRequest
  extends ApiRequest
{
  private ErrorReport report;

  ErrorReportRequest(Settings settings)
  {
    super(settings);
  }

  final void setReport(ErrorReport report)
  {
    this.report = report;
  }

  final String send()
    throws NetworkException, BadResponseException, JSONException
  {
    return post(this.settings, this.report.toJson().toString());
  }

  /**
   * Sends a report already turned into JSON (also used for the reports ReportStore kept on disk).
   */
  static String post(Settings settings, String reportJson)
    throws NetworkException, BadResponseException
  {
    return request(settings, "POST", "crashes", reportJson);
  }
}
