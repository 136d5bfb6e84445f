/*
 * Read-only holder for a group membership push: the group id and the affected member's id and
 * username, which have no setters and never change after building.
 */
package com.dortarex.mixin.longconn.response;

/**
 * Push about a member of a group: kicked, quit, made owner, or the group deleted.
 */
public class GroupInOutNotice extends MinaResponse {
    private long groupID;       //群组ID
    private long userID;        //成员ID
    private String username;    //成员username

    public long getGroupID() {
        return groupID;
    }

    public long getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }
}
