/*
 * Read-only holder of one group id; without a setter, the value never changes after the object is
 * built.
 */
package com.dortarex.mixin.longconn.response;

/**
 * Push naming a group: a new notice in it, or a join to it that was accepted.
 */
public class GroupAfficheNotice extends MinaResponse {
    private long groupID;   //群组ID

    public long getGroupID() {
        return groupID;
    }
}
