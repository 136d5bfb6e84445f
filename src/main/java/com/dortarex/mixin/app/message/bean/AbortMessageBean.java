package com.dortarex.mixin.app.message.bean;

/**
 * Holds the code and reason given when a message is aborted.
 */
public class AbortMessageBean {

    private int code;
    private String reason;


    /** The message's id. */
    public String getReason() {
        return reason;
    }

    /** EnumType.ABOTRMESSAGE: 1 recalled, 2 burnt by the sender. */
    public int getCode() {
        return code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
