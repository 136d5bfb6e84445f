/*
 * Holds one group notification row, either a join application or a notice, as FriendCircleInfoList
 * builds it. type tells the two apart and decides which fields are filled.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.base.bean.BaseBean;

public class FriendCircleInfo extends BaseBean {

    private long createTime;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    private String groupAvatar;

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    /**
     * FriendCircleInfoList sets 1 for an application and 2 for a notice; setInfoType writes this
     * field too.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Set only for notices, from "noticeID".
     */
    private long noticeId;

    public long getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(long noticeId) {
        this.noticeId = noticeId;
    }

    /**
     * Taken from "accountID" for applications and from "actionID" for notices.
     */
    private long actorId;

    public long getActorId() {
        return actorId;
    }

    public void setActorId(long actorId) {
        this.actorId = actorId;
    }

    /**
     * username, nickname and avatar hold the account* keys for applications and the action* keys
     * for notices.
     */
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Only notices fill it; the parser truncates the value to int before it widens to this long.
     */
    private long actionType;

    public long getActionType() {
        return actionType;
    }

    public void setActionType(long actionType) {
        this.actionType = actionType;
    }

    /**
     * applyId, inviteId and the invite* strings are filled only for applications.
     */
    private long applyId;

    public long getApplyId() {
        return applyId;
    }

    public void setApplyId(long applyId) {
        this.applyId = applyId;
    }

    private long inviteId;

    public long getInviteId() {
        return inviteId;
    }

    public void setInviteId(long inviteId) {
        this.inviteId = inviteId;
    }

    private String inviteUsername;

    public String getInviteUsername() {
        return inviteUsername;
    }

    public void setInviteUsername(String inviteUsername) {
        this.inviteUsername = inviteUsername;
    }

    private String inviteNickname;

    public String getInviteNickname() {
        return inviteNickname;
    }

    public void setInviteNickname(String inviteNickname) {
        this.inviteNickname = inviteNickname;
    }

    private String inviteAvatar;

    public String getInviteAvatar() {
        return inviteAvatar;
    }

    public void setInviteAvatar(String inviteAvatar) {
        this.inviteAvatar = inviteAvatar;
    }

    /**
     * FriendCircleInfoList never sets this; setAgreeType writes it.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The "infotype" column: the notify type (EnumType.GroupNotifyType). */
    public void setInfoType(int infoType) {
        this.type = infoType;
    }

    /** The "agreenType" column: the apply result (EnumType.GroupApplyType). */
    public void setAgreeType(int agreeType) {
        this.status = agreeType;
    }
}
