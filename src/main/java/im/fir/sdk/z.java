package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends the launch report to the launch endpoint.
 */
final class z
  extends ak
{
  private y a;

  z(k settings)
  {
    super(settings);
  }

  final void a(y payload)
  {
    this.a = payload;
  }

  final String a()
    throws w, v, JSONException
  {
    return a(this.c, "POST", "launch", this.a.b().toString());
  }
}
