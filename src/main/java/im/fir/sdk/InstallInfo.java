/*
 * Install payload. The constructor reads the install and update times from the package manager,
 * and CrashReporter sets device and app before InstallRequest calls toJson. toJson needs both set;
 * without them it throws NullPointerException.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install info: when the app was installed and last updated, with the device and app info.
 */
final class InstallInfo
{
  private final Settings settings;
  private long firstInstallTime;
  private long lastUpdateTime;
  private DeviceInfo device;
  private AppInfo app;

  InstallInfo(Context context, Settings settings)
  {
    this.settings = settings;
    // If the package can't be found, the error is logged, both times stay 0 and the payload is
    // still sent with them.
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      this.firstInstallTime = packageInfo.firstInstallTime;
      this.lastUpdateTime = packageInfo.lastUpdateTime;
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      SdkLog.error("Could not read the app's package info", ex);
    }
  }

  final void setDevice(DeviceInfo device)
  {
    this.device = device;
  }

  final void setApp(AppInfo app)
  {
    this.app = app;
  }

  final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("key", this.settings.key);
    // Times are sent as the raw millisecond values from PackageInfo, not formatted.
    json.put("first_install_time", this.firstInstallTime);
    json.put("last_update_time", this.lastUpdateTime);
    json.put("device", this.device.toJson());
    json.put("app", this.app.toJson());
    return json;
  }
}
