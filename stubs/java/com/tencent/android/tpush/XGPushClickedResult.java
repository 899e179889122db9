/*
 * Stand-in for the Tencent XG push SDK: a notification click/clear feedback, as handed to
 * XGPushBaseReceiver.onNotifactionClickedResult. Action type 0 = clicked, 2 = cleared.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final String mTitle;
    private final int mActionType;

    /**
     * Carries only the title and action type; the XG class also gives content, custom content and
     * message id.
     */
    XGPushClickedResult(String title, int actionType) {
        mTitle = title;
        mActionType = actionType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getActionType() {
        return mActionType;
    }
}
