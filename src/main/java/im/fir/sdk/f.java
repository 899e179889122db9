package im.fir.sdk;

import android.os.Handler;
import android.os.Looper;

final class f
  implements Runnable
{
  final c_2 d;
  final String a;
  final int b;
  final VersionCheckCallback c;

  f(c_2 sdk, String appId, int version, VersionCheckCallback callback)
  {
    this.d = sdk;
    this.a = appId;
    this.b = version;
    this.c = callback;
  }

  /**
   * A result goes to j only when it is non-null. A null result with no exception leaves the
   * callback with no reply after onStart.
   */
  public final void run()
  {
    try
    {
      String str = u_2.a(new as(this.d.b_3, this.d.c.a(), this.a, this.b).b());
      if ((str != null) && (this.c != null)) {
        new Handler(Looper.getMainLooper()).post(new j(this.d, this.c, str));
      }

    }
    catch (w ex)
    {
      // Every failure type is posted to i on the main looper.
      if (this.c != null) {
        new Handler(Looper.getMainLooper()).post(new i(this.d, this.c, ex));
      }
    }
    catch (v ex)
    {
      if (this.c != null) {
        new Handler(Looper.getMainLooper()).post(new i(this.d, this.c, ex));
      }
    }
    catch (Exception ex)
    {
      if (this.c != null) {
        new Handler(Looper.getMainLooper()).post(new i(this.d, this.c, ex));
      }
    }
  }
}
