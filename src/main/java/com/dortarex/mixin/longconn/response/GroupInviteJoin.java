/*
 * Holds a group-invitation notice, filled through its setters, and converts it to a
 * FriendCircleInfo with dataToGroupNotice. The ids arrive as strings and are parsed to long during
 * that conversion, so they must already be numeric text before it is called.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.FriendCircleInfo;

public class GroupInviteJoin extends MinaResponse {
    private String applyID;         //申请ID
    private String groupID;         //群组ID
    private String groupName;       //群组名称
    private String groupAvatar;     //群组头像
    private String inviteID;        //邀请人ID
    private String inviteUsername;  //邀请人UN
    private String inviteNickname;  //邀请人NIKE
    private String inviteAvatar;    //邀请人头像
    /**
     * Already numeric, so unlike the ids it is copied without parsing.
     */
    private long createTime;      //发起时间
    /**
     * Kept as text on this object only, since the conversion does not copy it.
     */
    private String count;           //数量

    /**
     * Builds a new FriendCircleInfo on each call. applyID, groupID and inviteID go through
     * Long.parseLong, so "1024" becomes 1024L, while null, empty or non-numeric text throws
     * NumberFormatException out of this method because nothing is caught here.
     */
    public FriendCircleInfo dataToGroupNotice() {
        FriendCircleInfo group = new FriendCircleInfo();
        group.setApplyId(Long.parseLong(applyID));
        group.setGroupId(Long.parseLong(groupID));
        group.setGroupName(groupName);
        group.setGroupAvatar(groupAvatar);
        group.setInviteId(Long.parseLong(inviteID));
        group.setInviteUsername(inviteUsername);
        group.setInviteNickname(inviteNickname);
        group.setInviteAvatar(inviteAvatar);
        group.setCreateTime(createTime);
        return group;
    }

    public void setApplyID(String applyID) {
        this.applyID = applyID;
    }

    public String getApplyID() {
        return applyID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public String getGroupAvatar() {
        return groupAvatar;
    }

    /**
     * Must hold decimal digits, optionally signed, by the time dataToGroupNotice runs, since it is
     * parsed there.
     */
    public void setInviteID(String inviteID) {
        this.inviteID = inviteID;
    }

    public String getInviteID() {
        return inviteID;
    }

    public void setInviteUsername(String inviteUsername) {
        this.inviteUsername = inviteUsername;
    }

    public String getInviteUsername() {
        return inviteUsername;
    }

    public void setInviteNickname(String inviteNickname) {
        this.inviteNickname = inviteNickname;
    }

    public String getInviteNickname() {
        return inviteNickname;
    }

    public void setInviteAvatar(String inviteAvatar) {
        this.inviteAvatar = inviteAvatar;
    }

    public String getInviteAvatar() {
        return inviteAvatar;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCount() {
        return count;
    }
}
