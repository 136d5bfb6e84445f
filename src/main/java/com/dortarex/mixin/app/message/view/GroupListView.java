/*
 * MVP view for the group list. It shows all groups and removes a single group by its id.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface GroupListView extends BaseMvpView {
    void removeGroup(long groupId);
    void showGroups(List<FriendCircleGroup> groupVos);
}
