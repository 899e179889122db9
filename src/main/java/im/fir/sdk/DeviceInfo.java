/*
 * Device description attached to every payload; toJson reads the Build fields each time it runs,
 * while the screen metrics object is taken once from the context.
 */
package im.fir.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's info: maker, model, Android version and screen size.
 */
final class DeviceInfo
{
  private final DisplayMetrics metrics;

  DeviceInfo(Context context)
  {
    this.metrics = context.getResources().getDisplayMetrics();
  }

  final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("manufacturer", Build.MANUFACTURER);
    json.put("brand", Build.BRAND);
    json.put("model", Build.MODEL);
    json.put("os_version", Build.VERSION.RELEASE);
    json.put("sdk_int", Build.VERSION.SDK_INT);
    // Example: widthPixels 1080 and heightPixels 1920 give "1080x1920".
    json.put("screen", this.metrics.widthPixels + "x" + this.metrics.heightPixels);
    json.put("density", this.metrics.densityDpi);
    return json;
  }
}
