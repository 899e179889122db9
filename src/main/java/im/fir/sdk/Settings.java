/*
 * Settings object, one per CrashReporter and shared by all its parts; the key and the extra-info
 * values are fixed, and user is the only field changed after construction.
 */
package im.fir.sdk;

/**
 * Holds the General key and the settings that every collaborator and payload reads.
 */
final class Settings
{
  final String key;
  // Extra info is sent only when this is true, and at most once per extraInterval milliseconds.
  final boolean extraEnabled = true;
  /**
   * 24 × 60 × 60 × 1000 = 86 400 000 ms, one day.
   */
  final long extraInterval = 24L * 60L * 60L * 1000L;
  // Set by the app through CrashReporter.setUser(UserInfo). When set, it is sent with every error
  // report.
  UserInfo user;

  Settings(String key)
  {
    this.key = key;
  }

  /**
   * The base address of the report and version endpoints, read from the system property
   * "fir.api.url" each time a request is made.
   */
  String baseUrl()
  {
    // Read on every call, so setting the property changes the address for all later requests.
    return System.getProperty("fir.api.url", "http://127.0.0.1:8765/fir/");
  }
}
