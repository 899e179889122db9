package im.fir.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the extra info to the extra endpoint, and notes the time it was sent.
 */
final class ar
  extends ak
{
  private final Context a;
  private aq b;

  ar(Context context, k settings)
  {
    super(settings);
    this.a = context;
  }

  final void a(aq payload)
  {
    this.b = payload;
  }

  final String a()
    throws w, v, JSONException
  {
    JSONObject json = this.b.b();
    json.put("key", this.c.a);
    String answer = a(this.c, "POST", "extra", json.toString());
    this.a.getSharedPreferences(aq.a, Context.MODE_PRIVATE).edit().putLong(aq.b, System.currentTimeMillis()).apply();
    return answer;
  }
}
