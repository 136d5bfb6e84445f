/*
 * Holds one address-book contact: ids, account names, avatar, public key, remark and presence
 * flags, filled by the constructor or by setters. getLetter returns sourceTag, so the letter used
 * for the ILetter contract is whatever string setSourceTag stored, empty by default.
 * buildLabelQueue turns remark, account and username into an ordered queue of display labels and
 * can wrap the later labels in formatted string resources; labelQueue is the unwrapped form.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.bean.BaseBean;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通讯录联系人实体
 */
public class Contact extends BaseBean implements ILetter {

    private String username = ""; // 用户名
    private String account = ""; // 联系人账号
    private String alias = ""; // 别名
    private String avatar = ""; //  头像
    private String publicKey = ""; // 公钥
    private String desc = ""; // 描述
    private String nickname = ""; // 昵称
    private String mobile = ""; // 手机
    private String mark = ""; // 备注
    private String displayName = ""; // 显示名字
    private String sourceTag = "";
    private String avatarKey = ""; // 本地缓存头像
    private boolean starred = false; // 是否星标
    /**
     * sameIp and online start true and stay so unless a setter clears them, as ContactList parsing
     * does for a value other than 1.
     */
    private boolean sameIp = true; // 是否同IP
    private String localIp = ""; // 好友IP地址
    private boolean online = true; // 是否在线
    private long contactId; // 联系人ID
    private long userId;
    private long friendId;
    private int identity; // 角色
    private long updateTime;
    /**
     * status has no initializer, so the no-argument constructor leaves it null while the other
     * strings start empty.
     */
    private String status; // 状态
    private boolean deleted; // 是否删除

    public Contact() {
    }

    /**
     * Sets ten fields; alias, mark, nickname, displayName and the other display strings keep their
     * empty defaults.
     */
    public Contact(long contactId, long userId, long friendId, int identity, long updateTime, String username, String account, String avatar, String publicKey, String status) {
        this.contactId = contactId;
        this.userId = userId;
        this.friendId = friendId;
        this.identity = identity;
        this.updateTime = updateTime;
        this.username = username;
        this.account = account;
        this.avatar = avatar;
        this.publicKey = publicKey;
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getContactId() {
        return contactId;
    }

    @Override
    public String getLetter() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSameIp(boolean sameIp) {
        this.sameIp = sameIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public Queue<String> labelQueue(Context context) {
        // Passes removeRepeat as false, so the queue holds the raw non-empty values and context is
        // never read.
        return buildLabelQueue(context, false);
    }

    public Queue<String> buildLabelQueue(Context context, boolean removeRepeat) {
        String mark = getMark();
        String account = getAccount();
        String userNo = getUsername();
        // LinkedBlockingQueue here is unbounded and FIFO, so labels come out in insertion order:
        // remark, account, username, each only when non-empty (TextUtils.isEmpty treats null as
        // empty).
        Queue<String> queue = new LinkedBlockingQueue<>();
        if (!TextUtils.isEmpty(mark)) {
            queue.add(mark);
        }
        if (!TextUtils.isEmpty(account)) {
            // Only non-empty strings enter the queue, so a non-empty head means an earlier label
            // exists, and with removeRepeat on every label after the first is wrapped. Example:
            // mark "Bob", account "bob1", username "u9" give Bob, then label_nick_name with bob1,
            // then mine_account_label with u9; with mark empty, bob1 stays raw and only u9 is
            // wrapped.
            if (!TextUtils.isEmpty(queue.peek()) && removeRepeat) {
                queue.add(context.getString(R.string.label_nick_name, account));
            } else {
                queue.add(account);
            }
        }
        if (!TextUtils.isEmpty(userNo)) {
            if (!TextUtils.isEmpty(queue.peek()) && removeRepeat) {
                queue.add(context.getString(R.string.mine_account_label, userNo));
            } else {
                queue.add(userNo);
            }
        }
        return queue;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
