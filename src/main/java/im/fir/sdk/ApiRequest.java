/*
 * Base of every outgoing call: each subclass builds its JSON in send() and passes it to the static
 * request(), which opens one HTTP connection, writes the body and reads the whole answer as text.
 * Failures are split in two. An IOException at any step becomes NetworkException, while a server
 * that answers with a non-2xx status gives BadResponseException carrying the status and body. The
 * settings field gives subclasses the key and the base address.
 */
package im.fir.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * A request to the report service. send() sends it and returns the answer's body.
 */
abstract class ApiRequest
{
  final Settings settings;

  ApiRequest(Settings settings)
  {
    this.settings = settings;
  }

  abstract String send()
    throws NetworkException, BadResponseException, JSONException;

  /**
   * Sends one request to the base address (Settings.baseUrl()) + path. A body, when given, is sent
   * as JSON. Throws NetworkException when the server can't be reached and BadResponseException
   * when it answers with a status other than 2xx.
   */
  static String request(Settings settings, String method, String path, String body)
    throws NetworkException, BadResponseException
  {
    HttpURLConnection connection = null;
    try
    {
      // The path is appended with no separator, so the base must end in "/": a base ending "/fir/"
      // and the path "crashes" give ".../fir/crashes". A malformed address throws an IOException
      // here, before connection is set, and surfaces as NetworkException.
      connection = (HttpURLConnection)new URL(settings.baseUrl() + path).openConnection();
      // Each limit is 10 000 ms, one for connecting and one for each read; when one expires it
      // throws an IOException, which is caught below.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod(method);
      if (body != null)
      {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
      }
      int status = connection.getResponseCode();
      boolean success = (status >= 200) && (status < 300);
      // Example: 201 reads the input stream and returns its text; 404 reads the error stream,
      // which may be absent, so the message is "HTTP 404 " plus the body or nothing.
      String answer = readText(success ? connection.getInputStream() : connection.getErrorStream());
      if (!success)
      {
        throw new BadResponseException("HTTP " + status + " " + answer);
      }
      return answer;
    }
    catch (IOException ex)
    {
      throw new NetworkException(ex);
    }
    finally
    {
      // Runs after success and after either exception; connection is still null only when the URL
      // could not be built.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Reads the stream to its end as UTF-8 text (an absent stream reads as "").
   */
  static String readText(InputStream in)
    throws IOException
  {
    if (in == null) {
      return "";
    }
    // Bytes are gathered first and decoded once at the end, so a UTF-8 character split across two
    // 4096-byte reads still decodes correctly.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    in.close();
    return out.toString("UTF-8");
  }
}
