package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;

/**
 * A user joined a group: the group's own fields and the joining user.
 */
public class JoinGroupNotice extends MinaResponse {
    private long groupID;           //群组ID
    private String groupName;       //群组名称
    private String groupAvatar;     //群组头像
    private long createUserID;      //群主ID
    private String createUsername;  //群主username
    private String userID;          //加入者ID
    private String username;        //加入者username

    /**
     * The group as stored in the local group list.
     */
    public FriendCircleGroup dataToGroupInfo() {
        FriendCircleGroup group = new FriendCircleGroup();
        group.setGroupId(groupID);
        group.setGroupName(groupName);
        group.setGroupAvatar(groupAvatar);
        group.setCreateUserId(createUserID);
        group.setCreateUsername(createUsername);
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
