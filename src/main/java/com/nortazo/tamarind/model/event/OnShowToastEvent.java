/*
 * Toast event carrying either a message id or a literal message, plus an int type. fromMsgId fills
 * msgId and leaves msg null. fromMsg passes null as msgId and assigns msg directly, so readers
 * tell the two apart by which field is null.
 */
package com.nortazo.tamarind.model.event;

public class OnShowToastEvent {
    private String msgId;
    private String msg;
    private int type;

    public OnShowToastEvent(String msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    /**
     * Type is the only field that can change after construction.
     */
    public void setType(int type) {
        this.type = type;
    }

    public static OnShowToastEvent fromMsgId(String msgId, int type) {
        return new OnShowToastEvent(msgId, type);
    }

    public static OnShowToastEvent fromMsg(String msg, int type) {
        OnShowToastEvent event = new OnShowToastEvent(null, type);
        event.msg = msg;
        return event;
    }
}
