/*
 * Reuses the delete presenter's member loading for the call picker, but on submission starts a
 * meeting instead of changing the group.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.config.EnumType;

import java.util.List;
import java.util.UUID;

/**
 * Picks the group members to call. The chosen ones are handed back to the picker, which starts a
 * meeting of the given type in a new room, with the group id as its extra.
 */
public class SelectGroupMemberListSendVoipPresenterImpl extends AbstractSelectGroupMemberListPresenter {
    private long groupId;
    private EnumType.MeetingType meetingType;

    public SelectGroupMemberListSendVoipPresenterImpl(long groupId, EnumType.MeetingType meetingType) {
        this.groupId = groupId;
        this.meetingType = meetingType;
    }

    @Override
    public void fetchMembers() {
        SelectGroupMemberListDelMemberPresenterImpl.fetchOtherMembers(this, groupId);
    }

    @Override
    public void showMembers(List<FriendCircleUser> friendCircleUserList) {
        // A random UUID names the room, so every call gets a new one; the group id is passed as a
        // string.
        getView().onMeetingStarted(meetingType, UUID.randomUUID().toString(), friendCircleUserList, String.valueOf(groupId));
    }
}
