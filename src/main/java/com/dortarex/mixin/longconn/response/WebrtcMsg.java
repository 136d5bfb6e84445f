/*
 * Read-only data of a call or meeting push. It holds the caller, the room to join and the media
 * type, and for meetings also the group and the participants as a list of the nested WrOtherInfo
 * class.
 */
package com.dortarex.mixin.longconn.response;

import java.util.ArrayList;

/**
 * Incoming call or meeting push: who calls, the room, the media type and, for a meeting, the
 * group and the other participants.
 */
public class WebrtcMsg extends MinaResponse {
    private String fromID;      //呼叫方ID
    /**
     * A single string kept beside the otherInfo list; both describe the other members of a
     * meeting.
     */
    private String otherID;     //会议中其他成员ID
    private String groupID;     //会议所在群组ID
    private String room;        //房间号
    private int type;           //媒体类型，同 EnumMsg.MediaType 的 value
    /**
     * getOtherInfo returns this list itself, so a caller that changes it changes the message.
     */
    private ArrayList<WrOtherInfo> otherInfo;   //会议成员

    public String getFromID() {
        return fromID;
    }

    public String getOtherID() {
        return otherID;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getRoom() {
        return room;
    }

    public int getType() {
        return type;
    }

    public ArrayList<WrOtherInfo> getOtherInfo() {
        return otherInfo;
    }

    /** A meeting participant. */
    public static class WrOtherInfo {
        /**
         * Every field, including id, is a String, unlike the long ids in the group pushes.
         */
        private String id;
        private String username;
        private String avatar;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
