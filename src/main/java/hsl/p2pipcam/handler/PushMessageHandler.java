/*
 * Reacts to push messages delivered through the push library's handler base class. When a message
 * arrives, it is rebroadcast inside the app under Constant.RECEIVE_NOTIFICATION_ACTION and shown
 * as a system notification that opens MainActivity. When the user taps a notification, the raw
 * message is rebroadcast the same way. If that message carries extras, the doorbell activity is
 * also started with the device, type, message and tap time.
 */
package hsl.p2pipcam.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.veldavio.common.push.entity.PushMessage;
import com.veldavio.common.push.handler.AbstractMessageHandler;

import hsl.p2pipcam.Constant;
import hsl.p2pipcam.R;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.fragment.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PushMessageHandler extends AbstractMessageHandler {
    private static final String TAG = "PushMessageHandler";
    /**
     * Formats the moment of the tap as the "time" extra, in local time with a 24-hour clock.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public void onNotificationClicked(Context context, PushMessage pushMessage) {
        Log.e(TAG,"onNotificationClicked...");
        Log.e(TAG,"getOriginalMessage:"+getOriginalMessage());
        Intent intentMessage = new Intent(Constant.RECEIVE_NOTIFICATION_ACTION);
        intentMessage.putExtra(Constant.RECEIVE_CONTENT, getOriginalMessage());
        context.sendBroadcast(intentMessage);
        Map<String, String> extras = pushMessage.getExtras();
        // With no extras, nothing beyond the broadcast happens and no activity is started.
        if (!extras.isEmpty()){
            int type = 0;
            try{
                // A missing or non-numeric "type" makes parseInt throw, which is swallowed, so
                // type stays 0.
                type = Integer.parseInt(extras.get("type"));
            }catch (Exception e){

            }
            String deviceId = extras.get("terminalNo");
            String msg = extras.get("msg");
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                Log.e(TAG, "key:" + entry.getKey() + ", value" + entry.getValue());
            }
            Intent intent = new Intent(context, DoorbellNotifytionActivity1.class);
            intent.putExtra("type", type);
            intent.putExtra("did", deviceId);
            intent.putExtra("msg", msg);
            intent.putExtra("tag", 0);
            intent.putExtra("time", format.format(new Date()));
            // NEW_TASK is needed because the context here need not be an Activity; SINGLE_TOP
            // reuses the doorbell screen when it is already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    public void onReceiveMessage(Context context, PushMessage pushMessage) {
        Log.e(TAG,"getOriginalMessage:"+getOriginalMessage());
        pushMessage.getExtras();
        Intent notificationIntent = new Intent(context,MainActivity.class);
        // 创造一个Intent，内容为要发送的消息
        Intent intentMessage = new Intent(Constant.RECEIVE_NOTIFICATION_ACTION);
        intentMessage.putExtra(Constant.RECEIVE_CONTENT, pushMessage.getCustom());
        context.sendBroadcast(intentMessage);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(R.drawable.msg_icon).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setAutoCancel(true);
        // Without a title, the description becomes the title and no body text is set.
        if (pushMessage.getTitle() != null) {
            builder.setContentTitle(pushMessage.getTitle());
            builder.setContentText(pushMessage.getDesc());
        } else {
            builder.setContentTitle(pushMessage.getDesc());
        }
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_ALL;
        // The fixed id 1 makes each new message replace the previous notification rather than add
        // another.
        mNotificationManager.notify(1, notification);
    }
}
