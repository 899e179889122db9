/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushManager): registerPush
 * records the alias the device is registered under; the activity start/stop calls are logged.
 * Pushes reach the app as broadcasts to XGPushBaseReceiver.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class XGPushManager {

    private static final String TAG = "XGPushManager";

    private static String sAlias;

    public static void registerPush(Context context, String alias) {
        // No server is called and no onRegisterResult follows, unlike the XG SDK, which registers
        // the device and reports back.
        sAlias = alias;
        Log.i(TAG, "registerPush: alias=" + alias);
    }

    /**
     * The alias last given to registerPush, or null when none was.
     */
    public static String getAlias() {
        return sAlias;
    }

    public static void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
    }

    public static void onActivityStoped(Activity activity) {
        Log.d(TAG, "onActivityStoped: " + activity.getClass().getSimpleName());
    }
}
