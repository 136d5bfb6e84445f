/*
 * Envelope of every push. action selects the handler, and data stays an untyped Object so each
 * handler can convert it into its own class.
 */
package com.dortarex.mixin.longconn.response;

/**
 * One message from the long connection or a push: {"action": ..., "data": {...}}. Gson turns the
 * data object into a LinkedTreeMap, from which the action's own class is read.
 */
public class ResponseMsg extends MinaResponse {
    private String action;
    private Object data;

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
