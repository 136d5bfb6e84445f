/*
 * Login request sent over the long connection and passed between Android components as a
 * Parcelable. The constructor captures the user and sync state. fillJson sends the type, the
 * session id and three last-seen timestamps for person messages, group messages and notices.
 * lastTime and userId travel only in the parcel and in toString. The parcel order is loginType,
 * sessionId, lastTime, userId, then the three timestamps, and writeToParcel and the Parcel
 * constructor must keep that order in step.
 */
package com.dortarex.mixin.longconn.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class LoginBean extends JsonTaskWrapper implements Parcelable {

    private String loginType;
    /**
     * Defaults to an empty string, but both constructors overwrite it, so a null passed in stays
     * null.
     */
    private String sessionId = "";
    private long lastTime;
    private long lastPersonMsgTime;
    private long lastGroupMsgTime;
    private long lastNoticeTime;
    private long userId;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected LoginBean(Parcel in) {
        super(new JsonObject(), new JsonObject());
        loginType = in.readString();
        sessionId = in.readString();
        lastTime = in.readLong();
        userId = in.readLong();

        lastPersonMsgTime = in.readLong();
        lastGroupMsgTime = in.readLong();
        lastNoticeTime = in.readLong();
    }

    /**
     * userId is the second argument here but the fourth value in the parcel; argument order and
     * parcel order are independent of each other.
     */
    public LoginBean(String loginType, long userId, String sessionId, long lastTime,
                     long lastPersonMsgTime, long lastGroupMsgTime, long lastNoticeTime) {
        super(new JsonObject(), new JsonObject());
        this.loginType = loginType;
        this.sessionId = sessionId;
        this.lastTime = lastTime;
        this.userId = userId;
        this.lastPersonMsgTime = lastPersonMsgTime;
        this.lastGroupMsgTime = lastGroupMsgTime;
        this.lastNoticeTime = lastNoticeTime;
    }

    public String getSessionId() {
        return sessionId;
    }


    @Override
    public void fillJson(JsonObject body) {
        body.addProperty("type", loginType);
        body.addProperty("session_id", sessionId);
        body.addProperty("lastPersonMsgTime", lastPersonMsgTime);
        body.addProperty("lastGroupMsgTime", lastGroupMsgTime);
        body.addProperty("lastNoticeTime", lastNoticeTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType);
        dest.writeString(sessionId);
        dest.writeLong(lastTime);
        dest.writeLong(userId);

        dest.writeLong(lastPersonMsgTime);
        dest.writeLong(lastGroupMsgTime);
        dest.writeLong(lastNoticeTime);

    }

    public static final Creator<LoginBean> CREATOR = new Creator<LoginBean>() {
        @Override
        public LoginBean createFromParcel(Parcel in) {
            return new LoginBean(in);
        }

        @Override
        public LoginBean[] newArray(int size) {
            return new LoginBean[size];
        }
    };


    /**
     * Includes lastTime and userId, which the JSON body leaves out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoginBean{");
        sb.append("type='").append(loginType).append('\'');
        sb.append(", sessionId='").append(sessionId).append('\'');
        sb.append(", lastTime=").append(lastTime);
        sb.append(", lastPersonTime=").append(lastPersonMsgTime);
        sb.append(", lastGroupTime=").append(lastGroupMsgTime);
        sb.append(", lastNoticeTime=").append(lastNoticeTime);
        sb.append(", userId=").append(userId);
        sb.append('}');
        return sb.toString();
    }
}
