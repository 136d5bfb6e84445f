/*
 * Holds a group-join push that has two parts. The first is the group's full record, which
 * dataToGroupInfo copies field by field into a new FriendCircleGroup for the local group list. The
 * second is the joining user's id and username, which are not part of that record and are read
 * only through their getters.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;

/**
 * A user joined a group: the group as the receiver sees it (the fields of group/my, which the
 * local group list stores whole) and the joining user.
 */
public class JoinGroupNotice extends MinaResponse {
    private long groupID;           //群组ID
    private String groupName;       //群组名称
    private String groupAvatar;     //群组头像
    private long createUserID;      //群主ID
    private String createUsername;  //群主username
    /**
     * Unlike groupID and createUserID, the joiner's id is a String, so comparing it with long user
     * ids needs a conversion.
     */
    private String userID;          //加入者ID
    private String username;        //加入者username
    private long relationID;
    private long createTime;
    private long updateTime;
    private String pubkey;
    private String mark;
    private String createNickname;
    private String createAvatar;
    private String createMark;
    private int isPush;
    private int identity;
    private int maxPerson;
    private int nowPerson;
    private long spaceSize;
    private long usedSize;
    private int joinWay;

    /**
     * The group as stored in the local group list.
     */
    public FriendCircleGroup dataToGroupInfo() {
        // Each call builds a fresh FriendCircleGroup; userID and username are not copied into it.
        FriendCircleGroup group = new FriendCircleGroup();
        group.setGroupId(groupID);
        group.setGroupName(groupName);
        group.setGroupAvatar(groupAvatar);
        group.setCreateUserId(createUserID);
        group.setCreateUsername(createUsername);
        group.setRelationId(relationID);
        group.setCreateTime(createTime);
        group.setUpdateTime(updateTime);
        group.setPubKey(pubkey);
        group.setMark(mark);
        group.setCreateNickname(createNickname);
        group.setCreateAvatar(createAvatar);
        group.setCreateMark(createMark);
        // isPush is passed to setPushFlag unchanged; no int value is interpreted here.
        group.setPushFlag(isPush);
        group.setIdentity(identity);
        group.setMaxPerson(maxPerson);
        group.setNowPerson(nowPerson);
        group.setSpaceSize(spaceSize);
        group.setUsedSize(usedSize);
        group.setJoinWay(joinWay);
        return group;
    }

    public long getGroupID() {
        return groupID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }
}
