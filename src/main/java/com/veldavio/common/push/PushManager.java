/*
 * Keeps process-wide push state in a lazily created singleton: the handler that push callbacks are
 * meant for, and the token and vendor type reported at registration. The fields are only stored
 * and returned here; nothing validates or persists them, and getInstance ignores its context
 * argument.
 */
package com.veldavio.common.push;

import android.content.Context;

import com.veldavio.common.push.handler.AbstractMessageHandler;

/**
 * Holds the app's push message handler and the token and type that the push vendor's
 * registration reports.
 */
public class PushManager {

    private static PushManager instance;

    private AbstractMessageHandler messageHandler;

    private String pushToken;

    /** The vendor, e.g. "HUAWEI" or "XIAOMI"; empty when unknown, never null. */
    private String pushType = "";

    private PushManager() {
    }

    /**
     * The one instance for the process; the context is not kept.
     */
    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public AbstractMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(AbstractMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        // A null type is stored as an empty string, which keeps getPushType from ever returning
        // null.
        this.pushType = pushType == null ? "" : pushType;
    }
}
