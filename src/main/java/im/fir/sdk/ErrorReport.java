/*
 * Payload of one error report. It is built from the settings and the throwable, filled through
 * setters, then turned into JSON by toJson, which ErrorReportRequest sends and ReportStore writes
 * to disk. Values are read when toJson runs, so the user in settings at that moment is the one
 * sent. toJson needs device, app and state set first, as CrashReporter.send does; without them it
 * throws NullPointerException.
 */
package im.fir.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report: the exception with the device, app and state info attached.
 */
final class ErrorReport
{
  private final Settings settings;
  private final Throwable throwable;
  private boolean fatal;
  private ReportDetail detail;
  private DeviceInfo device;
  private AppInfo app;
  private StateInfo state;

  ErrorReport(Settings settings, Throwable throwable)
  {
    this.settings = settings;
    this.throwable = throwable;
  }

  /**
   * Marks the report as a crash: the exception was not caught by the app.
   */
  final void setFatal()
  {
    this.fatal = true;
  }

  final void setDetail(ReportDetail detail)
  {
    this.detail = detail;
  }

  final void setDevice(DeviceInfo device)
  {
    this.device = device;
  }

  final void setApp(AppInfo app)
  {
    this.app = app;
  }

  final void setState(StateInfo state)
  {
    this.state = state;
  }

  final JSONObject toJson()
    throws JSONException
  {
    StringWriter stackTrace = new StringWriter();
    // printStackTrace also writes the causes, so wrapped exceptions appear in "stacktrace" with
    // their "Caused by" lines.
    this.throwable.printStackTrace(new PrintWriter(stackTrace));

    JSONObject json = new JSONObject();
    json.put("key", this.settings.key);
    json.put("fatal", this.fatal);
    json.put("exception", this.throwable.getClass().getName());
    // A null message leaves the key out.
    json.put("message", this.throwable.getMessage());
    json.put("stacktrace", stackTrace.toString());
    if (this.detail != null) {
      // The map's entries become a nested object, e.g. {"screen":"home"} becomes
      // "detail":{"screen":"home"}.
      json.put("detail", new JSONObject(this.detail));
    }
    if (this.settings.user != null) {
      json.put("user", new JSONObject(this.settings.user));
    }
    json.put("device", this.device.toJson());
    json.put("app", this.app.toJson());
    json.put("state", this.state.toJson());
    return json;
  }
}
