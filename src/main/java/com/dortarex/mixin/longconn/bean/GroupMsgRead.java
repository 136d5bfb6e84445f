/*
 * Outgoing group read receipt whose JSON body carries type "group_msg_read" and the message id
 * under "msgID". As a Parcelable it writes the type and then the id. The creator reads both back
 * but keeps only the id, because the constructor always restores the fixed type.
 */
package com.dortarex.mixin.longconn.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class GroupMsgRead extends JsonTaskWrapper implements Parcelable {
    private String msgType = "group_msg_read";
    private String msgId;

    public GroupMsgRead(String msgId) {
        super(new JsonObject(), new JsonObject());
        this.msgId = msgId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgType);
        dest.writeString(msgId);
    }


    @Override
    public void fillJson(JsonObject body) {
        body.addProperty("type", msgType);
        body.addProperty("msgID", msgId);
    }

    public static final Creator<GroupMsgRead> CREATOR = new Creator<GroupMsgRead>() {
        @Override
        public GroupMsgRead createFromParcel(Parcel in) {
            // Skips the stored type, since the field initializer supplies it.
            in.readString();
            return new GroupMsgRead(in.readString());
        }

        @Override
        public GroupMsgRead[] newArray(int size) {
            return new GroupMsgRead[size];
        }
    };
}
