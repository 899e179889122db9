/*
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TCAgent): each event is
 * written to the log (tag "TCAgent") instead of being sent.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {

    private static final String TAG = "TCAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent: " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "onEvent: " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, Object> kv) {
        Log.i(TAG, "onEvent: " + eventId + " label=" + label + " kv=" + kv);
    }
}
