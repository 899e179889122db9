/*
 * Turns custom push text messages into system notifications and records analytics events when
 * notifications are shown, clicked or cleared. onTextMessage parses the message content as JSON,
 * picks the screen to open from its type and id, and posts a notification whose tap opens that
 * screen. The shown and clicked callbacks only log events keyed by the notification title; the
 * registration and tag callbacks do nothing.
 */
package life.z_turn.app.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.tendcloud.tenddata.TCAgent;

import life.z_turn.app.R;
import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.GiftDetailActivity;
import life.z_turn.app.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 信鸽推送广播接收器类，用于接收特定类型的推送消息，消息的类型，标题，描述信息都是自定义的，
 推送的消息格式：
 {
    "type": 1,
    "data": {
        "giftId": 11
    },
    "title": "推送礼物",
    "desc": "推送了一个礼物"
 }
 */
public class CustomXinGePushReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {

        int type;
        Intent intent = null;
        JSONObject data;
        String desc;
        String tip;
        String content = xgPushTextMessage.getContent();
        try {

            // Each read below throws JSONException on a missing key or wrong type, and the catch
            // then drops the message without a notification.
            JSONObject mesJson = new JSONObject(content);
            tip = mesJson.getString("title");
            desc = mesJson.getString("desc");
            type = mesJson.getInt("type");
            data = mesJson.getJSONObject("data");
            // Type 0 opens an event and type 1 opens a gift. Both pass the id under the extra
            // "id". Any other type opens the main screen.
            switch (type) {

                // Type 0 reads "eventId" from data, not "giftId"; for the message in the class
                // comment, type 1 with giftId 11 opens GiftDetailActivity with extra id 11.
                case 0:
                    int eventId = data.getInt("eventId");
                    intent = new Intent(context, EventDetailActivity.class);
                    intent.putExtra("id", eventId);
                    break;
                case 1:
                    int giftId = data.getInt("giftId");
                    intent = new Intent(context, GiftDetailActivity.class);
                    intent.putExtra("id", giftId);
                    break;
                // The default case still needs title, desc, type and a data object, since they are
                // read before the switch.
                default:
                    intent = new Intent(context, MainActivity.class);
                    break;
            }
        } catch (JSONException e) {

            // Returning here also means intent is set on every path that reaches the builder
            // below.
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentText(desc);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(tip);
        mBuilder.setTicker(tip);
        mBuilder.setAutoCancel(true);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent already held by
        // the system keeps its identity but takes this intent's extras, so the latest id wins.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // A fixed id makes each new push replace the notification already shown instead of adding
        // another.
        int mNotificationId = 1000;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

        // After this check, action type 0 records a click and 2 records a clear; any other action
        // type records nothing.
        if (context == null || xgPushClickedResult == null) {
            return;
        }
        // 统计推送消息的点击和清除
        if (xgPushClickedResult.getActionType() == 0) {
            // 通知在通知栏被点击
            TCAgent.onEvent(context, "点击推送消息", xgPushClickedResult.getTitle());
        } else if (xgPushClickedResult.getActionType() == 2) {
            // 通知被清除
            TCAgent.onEvent(context, "清除推送消息", xgPushClickedResult.getTitle());
        }
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

        if (xgPushShowedResult == null || context == null) {
            return;
        }
        // 统计推送消息的显示
        TCAgent.onEvent(context, "显示推送消息", xgPushShowedResult.getTitle());
    }
}
