/*
 * App code extends this to react to push messages by implementing the two callbacks; the raw
 * payload is held in a separate settable field so a subclass can read it next to the parsed
 * PushMessage.
 */
package com.veldavio.common.push.handler;

import android.content.Context;

import com.veldavio.common.push.entity.PushMessage;

/**
 * The app's handler of push messages, registered with PushManager. The original message is the
 * raw payload as the vendor delivered it.
 */
public abstract class AbstractMessageHandler {

    private String originalMessage;

    public String getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
    }

    /** The user clicked the notification of this message. */
    public abstract void onNotificationClicked(Context context, PushMessage pushMessage);

    /** A message arrived. */
    public abstract void onReceiveMessage(Context context, PushMessage pushMessage);
}
