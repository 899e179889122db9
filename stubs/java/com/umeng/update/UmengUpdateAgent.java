/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): update(Context) tells the
 * listener, on the main thread, that there is no update (status UpdateStatus.No). Only a test's own
 * call to setUpdateForTest can make it report one (status UpdateStatus.Yes). It never shows a
 * dialog itself.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";

    private static boolean sUpdateAutoPopup = true;
    private static UmengUpdateListener sUpdateListener;
    private static UpdateResponse sTestUpdate;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(Context context) {
        final UmengUpdateListener listener = sUpdateListener;
        final UpdateResponse response = sTestUpdate;
        Log.i(TAG, "update: " + (response != null ? "update available" : "no update")
                + ", autoPopup=" + sUpdateAutoPopup);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    listener.onUpdateReturned(UpdateStatus.Yes, response);
                } else {
                    listener.onUpdateReturned(UpdateStatus.No, null);
                }
            }
        });
    }

    /**
     * Test hook: with true, later update calls report an update; with false, no update again.
     */
    public static void setUpdateForTest(boolean hasUpdate) {
        sTestUpdate = hasUpdate ? new UpdateResponse() : null;
    }
}
