package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends the install info to the install endpoint.
 */
final class ab
  extends ak
{
  private aa a;

  ab(k settings)
  {
    super(settings);
  }

  final void a(aa payload)
  {
    this.a = payload;
  }

  final String a()
    throws w, v, JSONException
  {
    return a(this.c, "POST", "install", this.a.b().toString());
  }
}
