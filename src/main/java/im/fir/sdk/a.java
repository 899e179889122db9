package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's info: package name, label, version name and version code.
 */
final class a
{
  private final String b;
  private final String c;
  private final String d;
  private final int e;

  a(Context context, k settings)
  {
    this.b = context.getPackageName();
    PackageManager packageManager = context.getPackageManager();
    String label = null;
    String versionName = null;
    int versionCode = 0;
    try
    {
      PackageInfo packageInfo = packageManager.getPackageInfo(this.b, 0);
      versionName = packageInfo.versionName;
      versionCode = packageInfo.versionCode;
      label = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      ah.a("Could not read the app's package info", ex);
    }
    this.c = label;
    this.d = versionName;
    this.e = versionCode;
  }

  /**
   * The package name (bundle id).
   */
  final String a()
  {
    return this.b;
  }

  final JSONObject b()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("bundle_id", this.b);
    json.put("name", this.c);
    json.put("version_name", this.d);
    json.put("version_code", this.e);
    return json;
  }
}
