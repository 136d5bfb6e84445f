/*
 * Holds a friend-request notice filled through its setters and offers two independent conversions:
 * one to the NewFriend record of the request and one to a UserBean describing the applicant.
 * Neither conversion changes this object, and neither reads count.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.NewFriend;
import com.dortarex.mixin.app.user.bean.UserBean;

public class NewFriendNotice extends MinaResponse {
    private int contactID;      //新好友申请的ID
    private long friendID;      //申请人ID
    private String friendUsername;  //申请人username
    private String friendNickname;  //申请人昵称
    private String friendAvatar;    //申请人头像
    private int identity;         //申请关系
    private String attach;        //申请人消息
    private long createTime;      //申请时间
    /**
     * Kept as text, only for callers of getCount.
     */
    private String count;           //数量

    /**
     * Builds a new NewFriend. contactID becomes the long id, friendID the account id and identity
     * the status, while the username slot receives attach rather than friendUsername;
     * friendUsername is only used by dataToUser.
     */
    public NewFriend dataToNewFriend(){
        NewFriend newFriend = new NewFriend();
        newFriend.setId((long) contactID);
        newFriend.setAccountId(friendID);
        newFriend.setNickname(friendNickname);
        newFriend.setAvatar(friendAvatar);
        newFriend.setStatus(identity);
        // Filled from attach, so for attach "hello" the NewFriend's username is "hello".
        newFriend.setUsername(attach);
        newFriend.setCreateTime(createTime);
        return newFriend;
    }

    /**
     * Builds a UserBean from the applicant's id, username, nickname and avatar only; identity,
     * attach and createTime are left out.
     */
    public UserBean dataToUser(){
        UserBean user = new UserBean();
        user.setUserId(friendID);
        user.setUsername(friendUsername);
        user.setNickname(friendNickname);
        user.setAvatar(friendAvatar);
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

    public void setFriendUsername(String friendUsername) {
        this.friendUsername = friendUsername;
    }

    public String getFriendUsername() {
        return friendUsername;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public void setFriendAvatar(String friendAvatar) {
        this.friendAvatar = friendAvatar;
    }

    public String getFriendAvatar() {
        return friendAvatar;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getIdentity() {
        return identity;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getAttach() {
        return attach;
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
