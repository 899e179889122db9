/*
 * Launch payload, built once per CrashReporter construction. Once device and app are set, it
 * becomes JSON with the key and its creation time.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launch report: the app was started, with the device and app info.
 */
final class LaunchInfo
{
  private final Settings settings;
  private final long time;
  private DeviceInfo device;
  private AppInfo app;

  LaunchInfo(Settings settings)
  {
    this.settings = settings;
    // Taken here, so a send that waits in the queue still carries the start time.
    this.time = System.currentTimeMillis();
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
    json.put("time", this.time);
    json.put("device", this.device.toJson());
    json.put("app", this.app.toJson());
    return json;
  }
}
