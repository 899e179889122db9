package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install info: when the app was installed and last updated, with the device and app info.
 */
final class aa
{
  private final k b;
  private long c;
  private long d;
  private l e;
  private a f;

  aa(Context context, k settings)
  {
    this.b = settings;
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      this.c = packageInfo.firstInstallTime;
      this.d = packageInfo.lastUpdateTime;
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      ah.a("Could not read the app's package info", ex);
    }
  }

  final void a(l device)
  {
    this.e = device;
  }

  final void a(a app)
  {
    this.f = app;
  }

  final JSONObject b()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("key", this.b.a);
    json.put("first_install_time", this.c);
    json.put("last_update_time", this.d);
    json.put("device", this.e.a());
    json.put("app", this.f.b());
    return json;
  }
}
