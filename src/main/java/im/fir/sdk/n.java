package im.fir.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report: the exception with the device (l), app (a) and state (m) info attached.
 */
final class n
{
  private final k b;
  private final Throwable c;
  private boolean d;
  private al e;
  private l f;
  private a g;
  private m h;

  n(k settings, Throwable throwable)
  {
    this.b = settings;
    this.c = throwable;
  }

  /**
   * Marks the report as a crash: the exception was not caught by the app.
   */
  final void a()
  {
    this.d = true;
  }

  final void a(al detail)
  {
    this.e = detail;
  }

  final void a(l device)
  {
    this.f = device;
  }

  final void a(a app)
  {
    this.g = app;
  }

  final void a(m state)
  {
    this.h = state;
  }

  final JSONObject b()
    throws JSONException
  {
    StringWriter stackTrace = new StringWriter();
    this.c.printStackTrace(new PrintWriter(stackTrace));

    JSONObject json = new JSONObject();
    json.put("key", this.b.a);
    json.put("fatal", this.d);
    json.put("exception", this.c.getClass().getName());
    json.put("message", this.c.getMessage());
    json.put("stacktrace", stackTrace.toString());
    if (this.e != null) {
      json.put("detail", new JSONObject(this.e));
    }
    if (this.b.g != null) {
      json.put("user", new JSONObject(this.b.g));
    }
    json.put("device", this.f.a());
    json.put("app", this.g.b());
    json.put("state", this.h.a());
    return json;
  }
}
