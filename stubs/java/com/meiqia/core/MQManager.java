/*
 * Stand-in for the Meiqia customer-service SDK (com.meiqia.core.MQManager): keeps the client info
 * the app sets, for MQConversationActivity to show. No network; no other member of the SDK.
 */
package com.meiqia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnClientInfoCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MQManager {

    private static MQManager sInstance;

    private Map<String, String> mClientInfo = new LinkedHashMap<>();

    private MQManager() {
    }

    public static synchronized MQManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQManager();
        }
        return sInstance;
    }

    /**
     * Replaces the kept client info with a copy of the given map (null values are kept) and then
     * answers onSuccess on the main thread.
     */
    public void setClientInfo(Map<String, String> clientInfo, final OnClientInfoCallback callback) {
        synchronized (this) {
            mClientInfo = new LinkedHashMap<>(clientInfo);
        }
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
    public synchronized Map<String, String> getClientInfo() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(mClientInfo));
    }
}
