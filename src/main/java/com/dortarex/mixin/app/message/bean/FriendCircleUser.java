/*
 * Holds a group member as an ILetter list item. Its setters under the server's key names write
 * into fields with other names, so each getter must be read through that mapping.
 * buildFullNameLabels and buildNameLabels turn the stored names into an ordered queue of labels.
 * equals and hashCode treat two members as the same when their userId matches.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.bean.BaseBean;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FriendCircleUser extends BaseBean implements ILetter {

    /**
     * Written by both setFriendId and setRelationId.
     */
    private long friendId;

    public String getRemarkName() {
        return displayName;
    }

    public void setRemarkName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Backs getPinyin; setLocalAvatar writes here as well.
     */
    private String pinyin;

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * The ILetter letter is the sort letter, not a display name.
     */
    @Override
    public String getLetter() {
        return sortLetter;
    }

    /**
     * Returned by getLetter; only setSortLetter fills it.
     */
    private String sortLetter;

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long relationId) {
        this.friendId = relationId;
    }

    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * setInviteId writes into this field, so getLastActiveTime returns the invite ID for members
     * filled through the key-named setters.
     */
    private long lastActiveTime;

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    private String groupNickname = "";

    public String getGroupNickname() {
        return groupNickname;
    }

    public void setGroupNickname(String groupNickname) {
        this.groupNickname = groupNickname;
    }

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private long joinTime;

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    private long lastLoginTime;

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    private String accountName = "";

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Backs getRemarkName; setRemarkName and setAccountMark both write it.
     */
    private String displayName = "";
    private String nickname = "";

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String mobile = "";

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private String bio;

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private boolean muted = false;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Builds labels in this order: remark name, group nickname, nickname, account name, skipping
     * an empty remark or group nickname. With full set, every entry after the first is wrapped in
     * its label string, because peek reads the queue head, which is empty only before the first
     * add. For example, remark "Ann", no group nickname, nickname "Annie", account "ann01" and
     * full true give "Ann", then label_nick_name with "Annie", then mine_account_label with
     * "ann01".
     */
    public Queue<String> buildFullNameLabels(Context context, boolean full) {
        String remarkName = getRemarkName();
        String nickName2 = getGroupNickname();
        String nickName = getNickname();
        String userName = getAccountName();
        Queue<String> names = new LinkedBlockingQueue<>();
        if (!TextUtils.isEmpty(remarkName))
            names.add(remarkName);
        if (!TextUtils.isEmpty(nickName2))
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.label_group_nick_name, nickName2) : nickName2);
        // When the nickname is empty, the account name fills its slot, formatted with
        // label_nick_name if full is set and the queue is non-empty, and it is added again below.
        // No remark or nicknames and account "ann01" give "ann01" and then mine_account_label with
        // "ann01". accountName must not be null here, since LinkedBlockingQueue rejects null
        // elements.
        if (!TextUtils.isEmpty(nickName))
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.label_nick_name, nickName) : nickName);
        else
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.label_nick_name, userName) : userName);

        if (!TextUtils.isEmpty(userName)) {
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.mine_account_label, userName) : userName);
        }
        return names;
    }

    /**
     * Same as buildFullNameLabels without the remark name and without putting the account name in
     * the nickname slot, so a present group nickname is the unwrapped first entry.
     */
    public Queue<String> buildNameLabels(Context context, boolean full) {
        String nickName2 = getGroupNickname();
        String nickName = getNickname();
        String userName = getAccountName();
        Queue<String> names = new LinkedBlockingQueue<>();
        if (!TextUtils.isEmpty(nickName2))
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.label_group_nick_name, nickName2) : nickName2);
        if (!TextUtils.isEmpty(nickName))
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.label_nick_name, nickName) : nickName);
        if (!TextUtils.isEmpty(userName)) {
            names.add(!TextUtils.isEmpty(names.peek()) && full ? context.getString(R.string.mine_account_label, userName) : userName);
        }
        return names;
    }

    /**
     * Identity is the userId alone; names and other fields do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        FriendCircleUser that = (FriendCircleUser) o;
        return getUserId() == that.getUserId();
    }

    /**
     * Folds the 64-bit userId the same way Long.hashCode does, which keeps it consistent with
     * equals: userId 5 gives 5, and equal IDs always hash alike.
     */
    @Override
    public int hashCode() {
        long id = getUserId();
        return (int) (id ^ (id >>> 32));
    }

    /*
     * Setters under the server's and the database's key names (relationID, accountID, ...). Each
     * fills the field FriendMemberDB.saveMember writes to that column.
     */
    public void setRelationId(long relationId) {
        this.friendId = relationId;
    }

    public void setAccountId(long accountId) {
        this.userId = accountId;
    }

    public void setInviteId(long inviteId) {
        this.lastActiveTime = inviteId;
    }

    /**
     * The mark lands in groupNickname, so it drives the group-nickname label in both name queues.
     */
    public void setMark(String mark) {
        this.groupNickname = mark;
    }

    /**
     * Stored in status, so getStatus returns the delete flag.
     */
    public void setIsDelete(int isDelete) {
        this.status = isDelete;
    }

    /**
     * Stored as joinTime; setUpdateTime below likewise fills lastLoginTime.
     */
    public void setCreateTime(long createTime) {
        this.joinTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.lastLoginTime = updateTime;
    }

    /**
     * Fills displayName, so the account mark is what getRemarkName returns and what
     * buildFullNameLabels puts first.
     */
    public void setAccountMark(String accountMark) {
        this.displayName = accountMark;
    }

    public void setAccountNickname(String accountNickname) {
        this.nickname = accountNickname;
    }

    /**
     * Stored in mobile, so getMobile returns the account avatar.
     */
    public void setAccountAvatar(String accountAvatar) {
        this.mobile = accountAvatar;
    }

    /**
     * The invite name, nickname and avatar land in email, bio and avatar, so getAvatar returns the
     * inviter's avatar.
     */
    public void setInviteName(String inviteName) {
        this.email = inviteName;
    }

    public void setInviteNickname(String inviteNickname) {
        this.bio = inviteNickname;
    }

    public void setInviteAvatar(String inviteAvatar) {
        this.avatar = inviteAvatar;
    }

    /**
     * Stored in pinyin, so getPinyin returns this value.
     */
    public void setLocalAvatar(String localAvatar) {
        this.pinyin = localAvatar;
    }
}
