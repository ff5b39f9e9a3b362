/*
 * Receives a push delivery, parses its "body" extra as JSON into a UMessage, copies text, title,
 * id, custom and extra into a PushMessage, and passes it with the raw body to the handler held by
 * PushManager. Nothing is forwarded when no handler is registered.
 */
package hsl.p2pipcam.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavio.common.push.PushManager;
import com.veldavio.common.push.entity.PushMessage;
import com.umeng.message.UmengMessageService;
import com.umeng.message.common.UmLog;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengPushIntentService extends UmengMessageService {

    private final static String TAG = UmengPushIntentService.class.getName();


    @Override
    public void onMessage(Context context, Intent intent) {

        Log.e(TAG,"onMessage");
        try {
            String message = intent.getStringExtra("body");

            UMessage msg = new UMessage(new JSONObject(message));
            UmLog.d(TAG, "message=" + message);    // 消息体
            UmLog.d(TAG, "custom=" + msg.custom); // 自定义消息的内容
            UmLog.d(TAG, "title=" + msg.title);    // 通知标题
            UmLog.d(TAG, "text=" + msg.text);

            // The body is parsed and logged first, so with no handler the message is only logged
            // and then dropped.
            if(PushManager.getInstance(context).getMessageHandler() == null){
                return;
            }
            PushMessage pushMessage = new PushMessage();
            pushMessage.setDesc(msg.text);
            pushMessage.setTitle(msg.title);
            pushMessage.setMsgId(msg.msg_id);
            pushMessage.setCustom(msg.custom);
            pushMessage.setExtras(msg.extra);
            // The raw JSON is set before onReceiveMessage, so the handler already holds it during
            // that callback.
            PushManager.getInstance(context).getMessageHandler().setOriginalMessage(message);
            PushManager.getInstance(context).getMessageHandler().onReceiveMessage(context, pushMessage);

        } catch (Exception e) {
            // A missing or malformed body, or a failure inside the handler, ends here with only a
            // log line.
            UmLog.e(TAG, e.getMessage());
        }

    }
}
