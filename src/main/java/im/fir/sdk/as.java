package im.fir.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks the version endpoint for the newest version of an app.
 */
final class as
{
  private final k a;
  private final String c;
  private final String d;
  private final int e;

  as(k settings, String bundleId, String appId, int version)
  {
    this.a = settings;
    this.c = bundleId;
    this.d = appId;
    this.e = version;
  }

  /**
   * Returns the answer's body.
   */
  final String b()
    throws w, v, UnsupportedEncodingException
  {
    String query = "version?key=" + URLEncoder.encode(this.a.a, "UTF-8")
      + "&app_id=" + URLEncoder.encode(this.d, "UTF-8")
      + "&bundle_id=" + URLEncoder.encode(this.c, "UTF-8")
      + "&version=" + this.e;
    return ak.a(this.a, "GET", query, null);
  }
}
