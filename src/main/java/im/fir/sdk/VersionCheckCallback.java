/*
 * Implemented by the app; VersionCheckTask delivers the outcome.
 */
package im.fir.sdk;

/**
 * Receives the result of CrashReporter.checkVersion(String, int, VersionCheckCallback). onStart is
 * called on the caller's thread; onSuccess and onFail are called on the main thread.
 */
public interface VersionCheckCallback
{
  void onStart();

  /**
   * @param versionJson the newest version as JSON: "version_code", "version_name", "changelog",
   *                    "install_url"
   */
  void onSuccess(String versionJson);

  /**
   * Receives the NetworkException, BadResponseException or other exception that ended the check.
   */
  void onFail(Exception exception);
}
