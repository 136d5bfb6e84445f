/*
 * Plain holder for one connection frame, with a getter and a setter for each field; nothing is
 * checked or converted, and both fields stay null until they are set.
 */
package com.example.tpnlibrary.tpnben;

/**
 * One JSON frame of the TPN connection: {"token": ..., "message": ...}. In frames from the server
 * the token holds the RSA-encrypted command ("pub,sucess", "mixin,<count>", "mdm,<count>").
 */
public class Heartbeat {
    private String token;
    private String message;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
