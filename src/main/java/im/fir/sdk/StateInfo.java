/*
 * Snapshot taken when a report is made. The constructor reads the time, the heap figures and the
 * orientation at once, on the caller's thread, so the JSON sent later from the queue still
 * describes the moment of the error.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state at the moment a report is made: time, memory of the process and screen orientation.
 */
final class StateInfo
{
  private final long time;
  private final long freeMemory;
  private final long totalMemory;
  private final long maxMemory;
  private final String orientation;

  StateInfo(Context context)
  {
    Runtime runtime = Runtime.getRuntime();
    this.time = System.currentTimeMillis();
    // Values are in bytes: free is the unused part of the current heap, total is the current heap
    // size and max is the limit the heap may grow to.
    this.freeMemory = runtime.freeMemory();
    this.totalMemory = runtime.totalMemory();
    this.maxMemory = runtime.maxMemory();
    // Only landscape is named; every other value, including undefined, becomes "portrait".
    this.orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
  }

  final JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("time", this.time);
    json.put("free_memory", this.freeMemory);
    json.put("total_memory", this.totalMemory);
    json.put("max_memory", this.maxMemory);
    json.put("orientation", this.orientation);
    return json;
  }
}
