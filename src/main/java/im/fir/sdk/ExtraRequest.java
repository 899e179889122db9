/*
 * Sends ExtraInfo, with the key added under "key", to "extra", then stores the current time so
 * that ExtraInfo.isDue waits a full interval before it is due again.
 */
package im.fir.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the extra info to the extra endpoint, and notes the time it was sent.
 */
final class ExtraRequest
  extends ApiRequest
{
  private final Context context;
  private ExtraInfo info;

  ExtraRequest(Context context, Settings settings)
  {
    super(settings);
    this.context = context;
  }

  final void setInfo(ExtraInfo payload)
  {
    this.info = payload;
  }

  final String send()
    throws NetworkException, BadResponseException, JSONException
  {
    JSONObject json = this.info.toJson();
    json.put("key", this.settings.key);
    String answer = request(this.settings, "POST", "extra", json.toString());
    // Reached only when request returned, since any failure throws first; after a failed send the
    // old time stays, so the info is due again at the next start.
    this.context.getSharedPreferences(ExtraInfo.PREFERENCES, Context.MODE_PRIVATE).edit().putLong(ExtraInfo.KEY_SENT_AT, System.currentTimeMillis()).apply();
    return answer;
  }
}
