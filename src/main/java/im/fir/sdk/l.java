package im.fir.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's info: maker, model, Android version and screen size.
 */
final class l
{
  private final DisplayMetrics a;

  l(Context context)
  {
    this.a = context.getResources().getDisplayMetrics();
  }

  final JSONObject a()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("manufacturer", Build.MANUFACTURER);
    json.put("brand", Build.BRAND);
    json.put("model", Build.MODEL);
    json.put("os_version", Build.VERSION.RELEASE);
    json.put("sdk_int", Build.VERSION.SDK_INT);
    json.put("screen", this.a.widthPixels + "x" + this.a.heightPixels);
    json.put("density", this.a.densityDpi);
    return json;
  }
}
