/*
 * Single-method callback delivering each received PushMessage to its handler.
 */
package com.veldavio.common.callback;

import com.veldavio.common.push.entity.PushMessage;

public interface OnPushMsgCallBack {

    void onPushMsgReceived(PushMessage pushMessage);
}
