/*
 * Holds one group record as FriendCircleGroupList.parseGroup fills it, one setter per key present.
 * Fields keep their declared defaults when a key is absent, so pushFlag starts at 1, joinWay at
 * EnumType.GroupInvite.ON.code and the initialised strings at empty text. getSortKey derives a
 * Pinyin initial from groupName on each call rather than storing one.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.utils.PinyinUtil;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;

public class FriendCircleGroup extends BaseBean {

    /**
     * Comes from the relationID key; FriendCircleGroupList.parseList joins these into its
     * comma-separated groupIds.
     */
    private long relationId;

    /**
     * Reads createMark2, which parseGroup fills from the "createMark" key; it is kept apart from
     * the mark field.
     */
    public String getCreateMark() {
        return createMark2;
    }

    public void setCreateMark(String createMark2) {
        this.createMark2 = createMark2;
    }

    private long spaceSize; // 群空间大小

    private long usedSize; // 已用空间

    public long getSpaceSize() {
        return spaceSize;
    }

    public void setSpaceSize(long spaceSize) {
        this.spaceSize = spaceSize;
    }

    public long getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(long usedSize) {
        this.usedSize = usedSize;
    }

    /**
     * maxPerson and nowPerson come from the keys of the same names, truncated from double to int
     * by parseGroup.
     */
    private int maxPerson;

    private int nowPerson;

    public int getMaxPerson() {
        return maxPerson;
    }

    public void setMaxPerson(int maxPerson) {
        this.maxPerson = maxPerson;
    }

    public int getNowPerson() {
        return nowPerson;
    }

    public void setNowPerson(int nowPerson) {
        this.nowPerson = nowPerson;
    }

    public void setNote(String note) {
        this.note = note;
    }

    private String note;

    public String getMemo() {
        return memo;
    }

    private String memo = "";

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    private long createTime;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    private long updateTime;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    private long createUserId;

    public long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(long createUserId) {
        this.createUserId = createUserId;
    }

    /**
     * Starts empty rather than null so getSortKey has text to convert when no groupName key
     * arrived; parseGroup calls the setter only for non-null values.
     */
    private String groupName = "";

    /**
     * Pinyin initial of the group name, which orders the group list.
     */
    public String getSortKey() {
        return PinyinUtil.getPinyinInitial(groupName);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    private String groupAvatar = "";

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    /**
     * Filled from the lowercase "pubkey" key and left null when it is absent, unlike the strings
     * that default to empty text.
     */
    private String pubKey;

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    private String mark = "";

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    private String createUsername;

    public String getCreateUsername() {
        return createUsername;
    }

    public void setCreateUsername(String createUsername) {
        this.createUsername = createUsername;
    }

    private String createNickname;

    public String getCreateNickname() {
        return createNickname;
    }

    public void setCreateNickname(String createNickname) {
        this.createNickname = createNickname;
    }

    /**
     * Backs getCreateMark and setCreateMark.
     */
    private String createMark2;

    private String createAvatar;

    public String getCreateAvatar() {
        return createAvatar;
    }

    public void setCreateAvatar(String createAvatar) {
        this.createAvatar = createAvatar;
    }

    /**
     * Defaults to 1 and keeps that value when the "isPush" key is missing.
     */
    private int pushFlag = 1;

    public int getPushFlag() {
        return pushFlag;
    }

    public void setPushFlag(int pushFlag) {
        this.pushFlag = pushFlag;
    }

    /**
     * deleteFlag, identity and departFlag come from "isDelete", "identity" and "isDepart", each
     * truncated from double to int.
     */
    private int deleteFlag;

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    private int identity;

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    private int departFlag = 0;

    public int getDepartFlag() {
        return departFlag;
    }

    public void setDepartFlag(int departFlag) {
        this.departFlag = departFlag;
    }

    private String extraInfo = "";

    /**
     * parseGroup never sets this, so it stays false unless a caller sets it.
     */
    private boolean enabled = false;

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Defaults to the code of EnumType.GroupInvite.ON; parseGroup replaces it only when "joinWay"
     * is present.
     */
    private int joinWay = EnumType.GroupInvite.ON.code;

    public int getJoinWay() {
        return joinWay;
    }

    public void setJoinWay(int joinWay) {
        this.joinWay = joinWay;
    }
}
