/*
 * Describes the app once per CrashReporter, and the same object is attached to the install, launch
 * and error payloads. The constructor reads the package info, and toJson turns the four values
 * into the nested "app" object.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's info: package name, label, version name and version code.
 */
final class AppInfo
{
  private final String packageName;
  private final String label;
  private final String versionName;
  private final int versionCode;

  /**
   * When the package can't be found, the error is logged and the object is still built: the label
   * and version name stay null and the version code stays 0.
   */
  AppInfo(Context context, Settings settings)
  {
    this.packageName = context.getPackageName();
    PackageManager packageManager = context.getPackageManager();
    String label = null;
    String versionName = null;
    int versionCode = 0;
    try
    {
      PackageInfo packageInfo = packageManager.getPackageInfo(this.packageName, 0);
      versionName = packageInfo.versionName;
      versionCode = packageInfo.versionCode;
      label = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      SdkLog.error("Could not read the app's package info", ex);
    }
    this.label = label;
    this.versionName = versionName;
    this.versionCode = versionCode;
  }

  /**
   * The package name (bundle id).
   */
  final String getPackageName()
  {
    return this.packageName;
  }

  /**
   * Null fields are left out of the JSON, because JSONObject.put with a null value stores nothing;
   * version_code is always sent, as 0 if it could not be read.
   */
  final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("bundle_id", this.packageName);
    json.put("name", this.label);
    json.put("version_name", this.versionName);
    json.put("version_code", this.versionCode);
    return json;
  }
}
