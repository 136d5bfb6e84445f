/*
 * Holds an int code and a message, fixed at construction; the one-argument constructor leaves the
 * message null.
 */
package com.dortarex.mixin.base.bean;

public class RxResponse {

    private int code;
    private String message;

    public RxResponse(int code) {
        this.code = code;
    }

    public RxResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
