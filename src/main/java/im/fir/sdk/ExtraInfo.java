/*
 * Decides whether the extra info is due and builds its JSON. isDue reads the last send time that
 * ExtraRequest writes to the preferences file PREFERENCES under KEY_SENT_AT, so the two classes
 * share that stored value. Enabled and interval come from Settings through the setters and must be
 * set before isDue runs.
 */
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
 * The extra info: locale, time zone and network type. It is sent only when enabled
 * (Settings.extraEnabled) and when the last one was sent at least Settings.extraInterval
 * milliseconds ago.
 */
final class ExtraInfo
{
  static final String PREFERENCES = "fir_sdk";
  static final String KEY_SENT_AT = "extra_sent_at";
  private final Context context;
  private boolean enabled;
  private long interval;

  ExtraInfo(Context context)
  {
    this.context = context;
  }

  final void setInterval(long interval)
  {
    this.interval = interval;
  }

  final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  final boolean isDue()
  {
    SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // A missing stored time reads as 0, so the first run is due. With the interval of 86 400 000
    // ms, a send at time T keeps this false until now minus T reaches 86 400 000.
    return this.enabled && (System.currentTimeMillis() - preferences.getLong(KEY_SENT_AT, 0L) >= this.interval);
  }

  final JSONObject toJson()
    throws JSONException
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    String network = "none";
    if ((networkInfo != null) && networkInfo.isConnected()) {
      // Any connected type other than Wi-Fi is reported as "mobile"; a network that is absent or
      // not connected gives "none".
      network = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
    JSONObject json = new JSONObject();
    json.put("locale", Locale.getDefault().toString());
    json.put("time_zone", TimeZone.getDefault().getID());
    json.put("network", network);
    return json;
  }
}
