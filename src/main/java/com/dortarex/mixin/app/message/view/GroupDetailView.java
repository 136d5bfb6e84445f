/*
 * MVP view for group details, updated piece by piece. It receives the notice, the group name, mute
 * and admin states as ints, the group object, the member count and the member list. It also has
 * refresh and a whole-group update.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface GroupDetailView extends BaseMvpView {
    void refresh();

    void showNotice(String notice);

    void showGroupName(String groupName);

    void setMuteState(int v);

    void setAdminState(int admin);

    void showGroup(FriendCircleGroup groupVo);
    void showMemberCount(int memberCount);
    void showMembers(List<FriendCircleUser> lists);
    void updateGroup(FriendCircleGroup friendCircleGroup);
}
