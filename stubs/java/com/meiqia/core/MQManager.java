/*
 * Stand-in for the Meiqia customer-service SDK (com.meiqia.core.MQManager): keeps the client info
 * the app sets, for MQConversationActivity to show. No network; no other member of the SDK.
 */
package com.meiqia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnClientInfoCallback;

import java.util.HashMap;
import java.util.Map;

public class MQManager {

    private static MQManager sInstance;

    private Map<String, String> mClientInfo = new HashMap<>();

    private MQManager() {
    }

    public static synchronized MQManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQManager();
        }
        return sInstance;
    }

    /**
     * Keeps the given map as the client info (null values are kept) and then answers onSuccess on
     * the main thread.
     */
    public void setClientInfo(Map<String, String> clientInfo, final OnClientInfoCallback callback) {
        // The given map itself is kept, not a copy, and onFailure is never called, unlike the
        // Meiqia SDK, which sends the info to its server and can fail.
        mClientInfo = clientInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * The client info last set, read by the conversation screen.
     */
    public Map<String, String> getClientInfo() {
        return mClientInfo;
    }
}
