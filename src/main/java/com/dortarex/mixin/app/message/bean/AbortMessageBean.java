package com.dortarex.mixin.app.message.bean;

/**
 * Holds the code and reason given when a message is aborted.
 */
public class AbortMessageBean {

    private int code;
    private String reason;


    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
