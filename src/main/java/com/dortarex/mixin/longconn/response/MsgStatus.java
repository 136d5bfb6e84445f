/*
 * Holds a message id and its status text from the push; the status string is passed on without
 * interpretation.
 */
package com.dortarex.mixin.longconn.response;

/**
 * Status push for a sent one-to-one message.
 */
public class MsgStatus extends MinaResponse {
    private String msgID;   //消息ID
    private String status;  //消息状态

    public String getMsgID() {
        return msgID;
    }

    public String getStatus() {
        return status;
    }
}
