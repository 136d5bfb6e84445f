/*
 * Base for JSON tasks: subclasses add their fields in fillJson, and toBytes writes them into
 * payload and encodes the result as UTF-8.
 */
package com.dortarex.mixin.longconn.bean;

import com.google.gson.JsonObject;

public abstract class JsonTaskWrapper extends AbstractTaskWrapper {
    protected JsonObject payload;
    protected JsonObject extras;


    public JsonTaskWrapper(JsonObject payload, JsonObject extras) {
        this.payload = payload;
        this.extras = extras;
    }

    protected JsonTaskWrapper() {
    }


    public abstract void fillJson(JsonObject body);

    @Override
    public byte[] toBytes() {
        try {
            fillJson(payload);
            return payload.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets an empty body, which JsonEncoder still frames as a bare
            // 4-byte header.
            return new byte[0];
        }
    }
}
