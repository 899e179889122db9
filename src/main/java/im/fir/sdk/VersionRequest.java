/*
 * Builds a GET query for the version endpoint from the settings key, app id, bundle id and version
 * number, and sends it through ApiRequest using the same settings. The result is the body text,
 * left unparsed for the caller.
 */
package im.fir.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks the version endpoint for the newest version of an app.
 */
final class VersionRequest
{
  private final Settings settings;
  private final String bundleId;
  private final String appId;
  private final int version;

  VersionRequest(Settings settings, String bundleId, String appId, int version)
  {
    this.settings = settings;
    this.bundleId = bundleId;
    this.appId = appId;
    this.version = version;
  }

  /**
   * Returns the answer's body.
   */
  final String send()
    throws NetworkException, BadResponseException, UnsupportedEncodingException
  {
    // Each string value is URL-encoded as UTF-8 so that characters like & or = cannot break the
    // query; the version is an int and needs no encoding.
    String query = "version?key=" + URLEncoder.encode(this.settings.key, "UTF-8")
      + "&app_id=" + URLEncoder.encode(this.appId, "UTF-8")
      + "&bundle_id=" + URLEncoder.encode(this.bundleId, "UTF-8")
      + "&version=" + this.version;
    return ApiRequest.request(this.settings, "GET", query, null);
  }
}
