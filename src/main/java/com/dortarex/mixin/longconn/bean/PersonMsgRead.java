/*
 * Read receipt for person messages: fillJson sends type "msg_read" plus messageList under
 * "msgList". As a Parcelable it writes the type and then the list. The Parcel constructor reads
 * both back in that order, so a type taken from a parcel replaces the default.
 */
package com.dortarex.mixin.longconn.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class PersonMsgRead extends JsonTaskWrapper implements Parcelable {
    /**
     * Sent as a single JSON string property, passed through as is, not as a JSON array.
     */
    private String messageList;
    private String msgType = "msg_read";

    protected PersonMsgRead(Parcel in) {
        super(new JsonObject(), new JsonObject());
        msgType = in.readString();
        messageList = in.readString();
    }

    public PersonMsgRead(String messageList) {
        super(new JsonObject(), new JsonObject());
        this.messageList = messageList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgType);
        dest.writeString(messageList);
    }


    @Override
    public void fillJson(JsonObject body) {
        body.addProperty("type", msgType);
        body.addProperty("msgList", messageList);
    }

    public static final Creator<PersonMsgRead> CREATOR = new Creator<PersonMsgRead>() {
        @Override
        public PersonMsgRead createFromParcel(Parcel in) {
            return new PersonMsgRead(in);
        }

        @Override
        public PersonMsgRead[] newArray(int size) {
            return new PersonMsgRead[size];
        }
    };
}
