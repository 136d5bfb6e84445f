/*
 * MVP view for choosing group members. It shows them and clears the selection. It is also told
 * when a meeting of a given MeetingType starts, with its title, members and an extra string.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

public interface ISelectGroupMemberView extends BaseMvpView {
    void showMembers(List<FriendCircleUser> lists);
    void onMeetingStarted(EnumType.MeetingType type, String title, List<FriendCircleUser> members, String extra);

    void clearSelection();
}
