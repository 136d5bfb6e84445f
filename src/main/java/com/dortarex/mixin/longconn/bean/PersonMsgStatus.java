/*
 * Status update for one person message: fillJson emits type "update_msg_status", msgID, status and
 * toID. writeToParcel and the Parcel constructor move the same four strings in one fixed order
 * (type, id, status, target) and must change together. The public constructor leaves msgType at
 * its default.
 */
package com.dortarex.mixin.longconn.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class PersonMsgStatus extends JsonTaskWrapper implements Parcelable {

    /**
     * Fixed by the initializer unless the Parcel constructor replaces it.
     */
    private String msgType = "update_msg_status";
    private String msgId;
    private String status;
    private String toId;

    /**
     * Overwrites the default type with whatever the parcel held, so a parcel produced by
     * writeToParcel round-trips unchanged.
     */
    protected PersonMsgStatus(Parcel in) {
        super(new JsonObject(), new JsonObject());
        msgType = in.readString();
        msgId = in.readString();
        status = in.readString();
        toId = in.readString();
    }

    public PersonMsgStatus(String msgId, String status, String toId) {
        super(new JsonObject(), new JsonObject());
        this.msgId = msgId;
        this.status = status;
        this.toId = toId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgType);
        dest.writeString(msgId);
        dest.writeString(status);
        dest.writeString(toId);

    }

    @Override
    public void fillJson(JsonObject body) {
        body.addProperty("type", msgType);
        body.addProperty("msgID", msgId);
        body.addProperty("status", status);
        body.addProperty("toID", toId);
    }

    public static final Creator<PersonMsgStatus> CREATOR = new Creator<PersonMsgStatus>() {
        @Override
        public PersonMsgStatus createFromParcel(Parcel in) {
            return new PersonMsgStatus(in);
        }

        @Override
        public PersonMsgStatus[] newArray(int size) {
            return new PersonMsgStatus[size];
        }
    };
}
