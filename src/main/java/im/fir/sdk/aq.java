package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra info: locale, time zone and network type. It is sent only when enabled (k.e) and when
 * the last one was sent at least k.f milliseconds ago.
 */
final class aq
{
  static final String a = "fir_sdk";
  static final String b = "extra_sent_at";
  private final Context c;
  private boolean d;
  private long f;

  aq(Context context)
  {
    this.c = context;
  }

  final void a(long interval)
  {
    this.f = interval;
  }

  final void a(boolean enabled)
  {
    this.d = enabled;
  }

  final boolean e()
  {
    SharedPreferences preferences = this.c.getSharedPreferences(a, Context.MODE_PRIVATE);
    return this.d && (System.currentTimeMillis() - preferences.getLong(b, 0L) >= this.f);
  }

  final JSONObject b()
    throws JSONException
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)this.c.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    String network = "none";
    if ((networkInfo != null) && networkInfo.isConnected()) {
      network = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
    JSONObject json = new JSONObject();
    json.put("locale", Locale.getDefault().toString());
    json.put("time_zone", TimeZone.getDefault().getID());
    json.put("network", network);
    return json;
  }
}
