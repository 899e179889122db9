package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of the version endpoint.
 */
final class u_2
{
  /**
   * Returns the version JSON, or null when the answer names no version. An answer that is not JSON
   * throws v.
   */
  static String a(String answer)
    throws v
  {
    try
    {
      JSONObject json = new JSONObject(answer);
      if (!json.has("version_code")) {
        return null;
      }
      return json.toString();
    }
    catch (JSONException ex)
    {
      throw new v("Bad version answer: " + answer);
    }
  }
}
