/*
 * Stand-in for the Tencent XG push SDK: a pushed text message, as handed to
 * XGPushBaseReceiver.onTextMessage. Only the content (the message's JSON) is read by the app.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String mContent;

    XGPushTextMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
