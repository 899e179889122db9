package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends one error report to the crash report endpoint.
 */
final class o
  extends ak
{
  private n a;

  o(k settings)
  {
    super(settings);
  }

  final void a(n report)
  {
    this.a = report;
  }

  final String a()
    throws w, v, JSONException
  {
    return a(this.c, this.a.b().toString());
  }

  /**
   * Sends a report already turned into JSON (also used for the reports p kept on disk).
   */
  static String a(k settings, String reportJson)
    throws w, v
  {
    return a(settings, "POST", "crashes", reportJson);
  }
}
