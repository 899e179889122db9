/*
 * Core of the SDK. Building it resolves the key, creates the shared Settings, app, device and
 * store objects, installs the crash handler and queues the startup sends. Every send runs later on
 * TaskQueue's single thread in call order: saved reports first, then install, launch and, when
 * due, extra info. Caught exceptions (report), crashes (reportCrash) and version checks each build
 * a request here and queue a task. Only error reports that fail for lack of network are saved to
 * ReportStore for the next start.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class CrashReporter
{
  /**
   * Shared with every request and payload; setUser writes into it, so all reports serialized
   * afterwards see the change.
   */
  final Settings settings;
  final AppInfo appInfo;
  private final Context context;
  /**
   * SendReportTask reads this to save a report it could not send.
   */
  final ReportStore store;
  private final DeviceInfo device;

  CrashReporter(Context context)
  {
    this(context, null);
  }

  CrashReporter(Context context, String key)
  {
    this(context, key, true);
  }

  /**
   * Context is required. When key is null or empty, it is read from the manifest meta-data
   * "BUG_HD_SDK_GENERAL_KEY". If the key is still null after that, this throws.
   */
  CrashReporter(Context context, String key, boolean autoRegister)
  {
    if (context == null)
    {
      throw new NullPointerException("You must set a non-null context");
    }
    // The application context is kept rather than the caller's, so an Activity passed in is not
    // held for the life of this object.
    this.context = context.getApplicationContext();

    //如果 key 为空，则从 AndroidManifest.xml 中读取自己设置的 General key
    if (TextUtils.isEmpty(key))
    {
      try
      {
        // Null metaData or a missing package is caught below, leaving key as it was, so the null
        // check decides.
        key = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("BUG_HD_SDK_GENERAL_KEY");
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
    // settings must be built first, because every collaborator and payload below takes it.
    this.settings = new Settings(key);
    this.appInfo = new AppInfo(this.context, this.settings);
    this.device = new DeviceInfo(this.context);
    this.store = new ReportStore(this.settings, this.context);
    // With autoRegister false, only CrashHandler.register(this) is skipped. The queued sends below
    // still run.
    if (autoRegister)
    {
      CrashHandler.register(this);
    }
    // This is queued before the startup sends and the queue runs in order, so reports kept from
    // earlier runs go out first; reports saved later in this run wait for the next start.
    this.store.sendSaved();
    // Install info is built and queued on every construction, not only after a fresh install; the
    // payload carries firstInstallTime and lastUpdateTime.
    InstallInfo installPayload = new InstallInfo(this.context, this.settings);

    installPayload.setDevice(this.device);
    installPayload.setApp(this.appInfo);

    InstallRequest installRequest = new InstallRequest(this.settings);
    installRequest.setInfo(installPayload);
    TaskQueue.execute(new SendInstallTask(this, installRequest));

    // The launch time is taken here, when this object is built, not when the queued task later
    // sends it.
    LaunchInfo reportPayload = new LaunchInfo(this.settings);
    reportPayload.setDevice(this.device);
    reportPayload.setApp(this.appInfo);

    LaunchRequest reportRequest = new LaunchRequest(this.settings);
    reportRequest.setInfo(reportPayload);
    TaskQueue.execute(new SendLaunchTask(this, reportRequest));

    ExtraInfo extraPayload = new ExtraInfo(this.context);
    extraPayload.setInterval(this.settings.extraInterval);
    extraPayload.setEnabled(this.settings.extraEnabled);
    // The extra request is queued only when extraPayload.isDue() is true. The other two are always
    // queued.
    if (extraPayload.isDue())
    {
      ExtraRequest extraRequest = new ExtraRequest(this.context, this.settings);
      extraRequest.setInfo(extraPayload);
      TaskQueue.execute(new SendExtraTask(this, extraRequest));
    }
  }

  /**
   * Reports a caught exception: the report stays non-fatal, and detail, which may be null, goes
   * along as extra fields.
   */
  public final void report(Throwable throwable, ReportDetail detail)
  {
    ErrorReport report = new ErrorReport(this.settings, throwable);
    report.setDetail(detail);
    send(report);
  }

  /**
   * Every report gets the device, the app info and a fresh state attached before it is handed to
   * TaskQueue.execute as a Runnable. It is not sent inline.
   */
  private void send(ErrorReport report)
  {
    report.setDevice(this.device);
    report.setApp(this.appInfo);
    report.setState(new StateInfo(this.context));
    ErrorReportRequest sender = new ErrorReportRequest(this.settings);
    sender.setReport(report);
    SendReportTask task = new SendReportTask(this, sender, report);
    TaskQueue.execute(task);
  }

  /**
   * Posts to the main looper so the callback runs on the UI thread. A null callback is ignored.
   */
  private void postFailure(Exception exception, VersionCheckCallback callback)
  {
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(new VersionFailure(this, callback, exception));
    }
  }
  /**
   * The callback must not be null, because onStart is called on it directly on the caller's thread
   * before the task is queued.
   */
  public final void checkVersion(String appId, int version, VersionCheckCallback callback)
  {
    callback.onStart();
    VersionCheckTask task = new VersionCheckTask(this, appId, version, callback);
    TaskQueue.execute(task);
  }

  /**
   * Returns the response string, or null on any failure. Each failure is only logged.
   */
  static String sendRequest(ApiRequest request)
  {
    // The install, launch and extra tasks use this and ignore its result, so a failed startup send
    // is only logged and is not kept for retry.
    try
    {
      return request.send();
    }
    catch (NetworkException ex)
    {
      Log.w("FIR", "Could not send install info to BugHD, saving to disk to send later");
    }
    catch (BadResponseException ex)
    {
      Log.w("FIR", "Bad response when sending data to BugHD");
    }
    catch (Exception ex)
    {
      SdkLog.error("Problem sending error to BugHD", ex);
    }
    return null;
  }

  public final void reportCrash(Throwable throwable)
  {
    // CrashHandler calls this on the crashing thread; the fatal flag is the only thing that sets
    // it apart from report().
    ErrorReport report = new ErrorReport(this.settings, throwable);
    report.setFatal();
    send(report);
  }

  public final UserInfo getUser()
  {
    return this.settings.user;
  }

  /**
   * ErrorReport reads the user in toJson, which runs on the queue, so a user set after report()
   * but before that task runs is the one sent.
   */
  public final void setUser(UserInfo value)
  {
    this.settings.user = value;
  }
}
