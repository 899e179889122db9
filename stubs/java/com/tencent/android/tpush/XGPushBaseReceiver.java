/*
 * Stand-in for the Tencent XG push SDK's receiver base (com.tencent.android.tpush.XGPushBaseReceiver):
 * a BroadcastReceiver that turns a push broadcast into the callbacks a subclass overrides.
 *  - ACTION_PUSH_MESSAGE, extra "content" (the message's JSON) -> onTextMessage
 *  - ACTION_FEEDBACK, extras "feedback_type" ("clicked" or "showed"), "title" and, for clicked,
 *    "action_type" (int: 0 clicked, 2 cleared) -> onNotifactionClickedResult / onNotifactionShowedResult
 * Senders may add "title" and "custom_content" to a message and "content" to a feedback; the app
 * reads none of them, so they are not passed on.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    private static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    private static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content")));
        } else if (ACTION_FEEDBACK.equals(action)) {
            String feedbackType = intent.getStringExtra("feedback_type");
            if ("clicked".equals(feedbackType)) {
                onNotifactionClickedResult(context, new XGPushClickedResult(intent.getStringExtra("title"),
                        intent.getIntExtra("action_type", 0)));
            } else if ("showed".equals(feedbackType)) {
                onNotifactionShowedResult(context, new XGPushShowedResult(intent.getStringExtra("title")));
            }
        }
    }

    /**
     * None of these four is ever called here, because onReceive dispatches only messages and
     * feedback, while the XG SDK reports registration, unregistration and tag results through
     * them.
     */
    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult);
}
