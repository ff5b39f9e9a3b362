/*
 * A plain holder for one push message's fields, filled through setters and handed to an
 * AbstractMessageHandler.
 */
package com.veldavio.common.push.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its text, title, id, custom payload and extras.
 */
public class PushMessage {

    private String desc;

    private String title;

    private String msgId;

    private String custom;

    /** Never null: an absent extras map is kept as an empty one. */
    private Map<String, String> extras = new HashMap<String, String>();

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        // The caller's map itself is stored, not a copy, so later changes to that map show through
        // getExtras; null becomes a fresh empty map.
        this.extras = extras == null ? new HashMap<String, String>() : extras;
    }
}
