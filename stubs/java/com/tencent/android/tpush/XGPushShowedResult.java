/*
 * Stand-in for the Tencent XG push SDK: a "notification shown" feedback, as handed to
 * XGPushBaseReceiver.onNotifactionShowedResult.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final String mTitle;

    XGPushShowedResult(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
