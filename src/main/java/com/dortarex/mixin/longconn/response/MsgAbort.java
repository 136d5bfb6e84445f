/*
 * Read-only recall or destroy push: the id of the message to act on and a type string that the
 * caller interprets.
 */
package com.dortarex.mixin.longconn.response;

/**
 * A message recalled or destroyed by its sender; type tells which.
 */
public class MsgAbort extends MinaResponse {
    private String msgID;   //消息ID
    private String type;    //中止类型

    public String getMsgID() {
        return msgID;
    }

    public String getType() {
        return type;
    }
}
