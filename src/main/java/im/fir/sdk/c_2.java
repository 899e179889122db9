package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class c_2
{
  final k b_3;
  final a c;
  private final Context a;
  final p e;
  private final l d;

  c_2(Context context)
  {
    this(context, null);
  }

  c_2(Context context, String key)
  {
    this(context, key, true);
  }

  /**
   * Context is required. When key is null or empty, it is read from the manifest meta-data
   * "BUG_HD_SDK_GENERAL_KEY". If the key is still null after that, this throws.
   */
  c_2(Context context, String key, boolean autoRegister)
  {
    if (context == null)
    {
      throw new NullPointerException("You must set a non-null context");
    }
    // The application context is kept rather than the caller's, so an Activity passed in is not
    // held for the life of this object.
    this.a = context.getApplicationContext();

    //如果 key 为空，则从 AndroidManifest.xml 中读取自己设置的 General key
    if (TextUtils.isEmpty(key))
    {
      try
      {
        // Null metaData or a missing package is caught below, leaving key as it was, so the null
        // check decides.
        key = this.a.getPackageManager().getApplicationInfo(this.a.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("BUG_HD_SDK_GENERAL_KEY");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    if (key == null)
    {
      throw new NullPointerException("You must provide a BugHD General key");
    }
    // b_3 must be built first, because every collaborator and payload below takes it.
    this.b_3 = new k(key);
    this.c = new a(this.a, this.b_3);
    this.d = new l(this.a);
    this.e = new p(this.b_3, this.a);
    // With autoRegister false, only r.a(this) is skipped. The queued sends below still run.
    if (autoRegister)
    {
      r.a(this);
    }
    this.e.a();
    aa installPayload = new aa(this.a, this.b_3);

    installPayload.a(this.d);
    installPayload.a(this.c);

    ab installRequest = new ab(this.b_3);
    installRequest.a(installPayload);
    b.a(new e(this, installRequest));

    y reportPayload = new y(this.b_3);
    reportPayload.a(this.d);
    reportPayload.a(this.c);

    z reportRequest = new z(this.b_3);
    reportRequest.a(reportPayload);
    b.a(new g(this, reportRequest));

    aq extraPayload = new aq(this.a);
    extraPayload.a(this.b_3.f);
    extraPayload.a(this.b_3.e);
    // The extra request is queued only when extraPayload.e() is true. The other two are always
    // queued.
    if (extraPayload.e())
    {
      ar extraRequest = new ar(this.a, this.b_3);
      extraRequest.a(extraPayload);
      b.a(new h(this, extraRequest));
    }
  }

  public final void a(Throwable throwable, al detail)
  {
    n report = new n(this.b_3, throwable);
    report.a(detail);
    a(report);
  }

  /**
   * Every report gets d, c and a fresh m attached before it is handed to b.a as a Runnable. It is
   * not sent inline.
   */
  private void a(n report)
  {
    report.a(this.d);
    report.a(this.c);
    report.a(new m(this.a));
    o sender = new o(this.b_3);
    sender.a(report);
    d task = new d(this, sender, report);
    b.a(task);
  }

  /**
   * Posts to the main looper so the callback runs on the UI thread. A null callback is ignored.
   */
  private void a(Exception exception, VersionCheckCallback callback)
  {
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(new i(this, callback, exception));
    }
  }
  /**
   * The callback must not be null, because onStart is called on it directly on the caller's thread
   * before the task is queued.
   */
  public final void a(String appId, int version, VersionCheckCallback callback)
  {
    callback.onStart();
    f task = new f(this, appId, version, callback);
    b.a(task);
  }

  /**
   * Returns the response string, or null on any failure. Each failure is only logged.
   */
  static String b(ak request)
  {
    try
    {
      String str = request.a();

      return str;
    }
    catch (w ex)
    {
      Log.w("FIR", "Could not send install info to BugHD, saving to disk to send later");
    }
    catch (v ex)
    {
      Log.w("FIR", "Bad response when sending data to BugHD");
    }
    catch (Exception ex)
    {
      ah.a("Problem sending error to BugHD", ex);
    }
    return null;
  }

  public final void a(Throwable throwable)
  {
    n report = new n(this.b_3, throwable);
    report.a();
    a(report);
  }

  public final t a()
  {
    return this.b_3.g;
  }

  public final void a(t value)
  {
    this.b_3.g = value;
  }
}
