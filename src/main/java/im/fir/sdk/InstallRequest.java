/*
 * POSTs the install payload's JSON to "install"; setInfo must be called before send, and the
 * answer is returned unread.
 */
package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends the install info to the install endpoint.
 */
final class InstallRequest
  extends ApiRequest
{
  private InstallInfo info;

  InstallRequest(Settings settings)
  {
    super(settings);
  }

  final void setInfo(InstallInfo payload)
  {
    this.info = payload;
  }

  final String send()
    throws NetworkException, BadResponseException, JSONException
  {
    return request(this.settings, "POST", "install", this.info.toJson().toString());
  }
}
