/*
 * POSTs the launch payload's JSON to "launch"; setInfo must be called before send, and the answer
 * is returned unread.
 */
package im.fir.sdk;

import org.json.JSONException;

/**
 * Sends the launch report to the launch endpoint.
 */
final class LaunchRequest
  extends ApiRequest
{
  private LaunchInfo info;

  LaunchRequest(Settings settings)
  {
    super(settings);
  }

  final void setInfo(LaunchInfo payload)
  {
    this.info = payload;
  }

  final String send()
    throws NetworkException, BadResponseException, JSONException
  {
    return request(this.settings, "POST", "launch", this.info.toJson().toString());
  }
}
