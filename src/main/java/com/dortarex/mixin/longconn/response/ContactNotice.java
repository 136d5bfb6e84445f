/*
 * Holds one contact record from a long-connection notice, filled through its setters, and turns it
 * into the app's Contact and UserBean models. The two conversions read the same fields
 * independently, so either can be called in any order and as often as needed, and neither changes
 * this object.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.bean.UserBean;

public class ContactNotice extends MinaResponse {
    private int contactID;      //好友关系ID
    private long friendID;      //好友ID
    private String username;  //好友username
    private String nickname;  //好友昵称
    private String mark;       //好友备注
    private String status;     //好友个性签名
    private String avatar;     //好友头像
    private int identity;     //好友关系
    private int online;       //好友在线状态，1为在线
    private String ecertPubkey; //加密公钥
    private long updateTime;    //好友更新时间
    /**
     * Kept only on this object, since neither dataToCantact nor dataToUser copies it.
     */
    private int groupID;    //分组 ID

    /**
     * Builds a new Contact from every field except groupID. contactID is widened to long, and
     * online becomes true only for exactly 1, so 0, 2 or -1 all give false.
     */
    public Contact dataToCantact() {
        Contact friend = new Contact();
        friend.setContactId((long) contactID);
        friend.setFriendId(friendID);
        friend.setUsername(username);
        friend.setNickname(nickname);
        friend.setMark(mark);
        friend.setStatus(status);
        friend.setAvatar(avatar);
        friend.setIdentity(identity);
        friend.setOnline(online==1);
        friend.setUpdateTime(updateTime);
        friend.setPublicKey(ecertPubkey);
        return friend;
    }

    /**
     * Builds a reduced UserBean with just four fields, using friendID as the user id; status,
     * mark, identity, online and the key are left out.
     */
    public UserBean dataToUser() {
        UserBean user = new UserBean();
        user.setUserId(friendID);
        user.setAvatar(avatar);
        user.setUsername(username);
        user.setNickname(nickname);
        return user;
    }

    public void setContactID(int contactID) {
        this.contactID = contactID;
    }

    public int getContactID() {
        return contactID;
    }

    public void setFriendID(long friendID) {
        this.friendID = friendID;
    }

    public long getFriendID() {
        return friendID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMark() {
        return mark;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getIdentity() {
        return identity;
    }

    /**
     * Any int is accepted, but only 1 is later read as online.
     */
    public void setOnline(int online) {
        this.online = online;
    }

    public int getOnline() {
        return online;
    }

    /**
     * Stored as given and handed to Contact.setPublicKey by dataToCantact.
     */
    public void setEcertPubkey(String ecertPubkey) {
        this.ecertPubkey = ecertPubkey;
    }

    public String getEcertPubkey() {
        return ecertPubkey;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getGroupID() {
        return groupID;
    }
}
