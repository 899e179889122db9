package im.fir.sdk;

/**
 * Holds the General key and the settings that every collaborator and payload reads.
 */
final class k
{
  final String a;
  // Extra info is sent only when this is true, and at most once per f milliseconds.
  final boolean e = true;
  final long f = 24L * 60L * 60L * 1000L;
  // Set by the app through c_2.a(t). When set, it is sent with every error report.
  t g;

  k(String key)
  {
    this.a = key;
  }

  /**
   * The base address of the report and version endpoints, read from the system property
   * "fir.api.url" each time a request is made.
   */
  String b()
  {
    return System.getProperty("fir.api.url", "http://127.0.0.1:8765/fir/");
  }
}
