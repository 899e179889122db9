package im.fir.sdk;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state at the moment a report is made: time, memory of the process and screen orientation.
 */
final class m
{
  private final long a;
  private final long b;
  private final long c;
  private final long d;
  private final String e;

  m(Context context)
  {
    Runtime runtime = Runtime.getRuntime();
    this.a = System.currentTimeMillis();
    this.b = runtime.freeMemory();
    this.c = runtime.totalMemory();
    this.d = runtime.maxMemory();
    this.e = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
  }

  final JSONObject a()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("time", this.a);
    json.put("free_memory", this.b);
    json.put("total_memory", this.c);
    json.put("max_memory", this.d);
    json.put("orientation", this.e);
    return json;
  }
}
