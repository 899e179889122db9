/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): update(Context) tells the
 * listener, on the main thread, that there is no update (status 1). Only a test's own call to
 * setUpdateForTest can make it report one (status 0). It never shows a dialog itself, so the auto
 * popup switch is only logged.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    private static final int STATUS_YES = 0;
    private static final int STATUS_NO = 1;

    private static UmengUpdateListener sUpdateListener;
    private static UpdateResponse sTestUpdate;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        Log.i(TAG, "setUpdateAutoPopup: " + autoPopup);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(Context context) {
        final UmengUpdateListener listener = sUpdateListener;
        final UpdateResponse response = sTestUpdate;
        Log.i(TAG, "update: " + (response != null ? "update available" : "no update"));
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    listener.onUpdateReturned(STATUS_YES, response);
                } else {
                    listener.onUpdateReturned(STATUS_NO, null);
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
