package im.fir.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * A request to the report service. a() sends it and returns the answer's body.
 */
abstract class ak
{
  final k c;

  ak(k settings)
  {
    this.c = settings;
  }

  abstract String a()
    throws w, v, JSONException;

  /**
   * Sends one request to the base address (k.b()) + path. A body, when given, is sent as JSON.
   * Throws w when the server can't be reached and v when it answers with a status other than 2xx.
   */
  static String a(k settings, String method, String path, String body)
    throws w, v
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(settings.b() + path).openConnection();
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
      String answer = a(success ? connection.getInputStream() : connection.getErrorStream());
      if (!success)
      {
        throw new v("HTTP " + status + " " + answer);
      }
      return answer;
    }
    catch (IOException ex)
    {
      throw new w(ex);
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Reads the stream to its end as UTF-8 text (an absent stream reads as "").
   */
  static String a(InputStream in)
    throws IOException
  {
    if (in == null) {
      return "";
    }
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
