package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launch report: the app was started, with the device and app info.
 */
final class y
{
  private final k b;
  private final long c;
  private l d;
  private a e;

  y(k settings)
  {
    this.b = settings;
    this.c = System.currentTimeMillis();
  }

  final void a(l device)
  {
    this.d = device;
  }

  final void a(a app)
  {
    this.e = app;
  }

  final JSONObject b()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("key", this.b.a);
    json.put("time", this.c);
    json.put("device", this.d.a());
    json.put("app", this.e.b());
    return json;
  }
}
