/*
 * Keep-alive task whose JSON body carries only the given heartBeatType under "type", and nothing
 * else.
 */
package com.dortarex.mixin.longconn.bean;

import com.google.gson.JsonObject;

public class HeartBeat extends JsonTaskWrapper {
    private String heartBeatType;

    public HeartBeat(String heartBeatType) {
        super(new JsonObject(), new JsonObject());
        this.heartBeatType = heartBeatType;
    }


    @Override
    public void fillJson(JsonObject body) {
        body.addProperty("type", heartBeatType);
    }
}
