/*
 * Checks the version endpoint's answer: it must be a JSON object, and it counts only if it has
 * "version_code". Example: {"version_code":3} comes back re-serialized, {"error":1} gives null,
 * and "" or a JSON list throws.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of the version endpoint.
 */
final class VersionAnswer
{
  /**
   * Returns the version JSON, or null when the answer names no version. An answer that is not JSON
   * throws BadResponseException.
   */
  static String parse(String answer)
    throws BadResponseException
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
      throw new BadResponseException("Bad version answer: " + answer);
    }
  }
}
