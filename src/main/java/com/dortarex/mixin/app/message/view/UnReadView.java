/*
 * MVP view that shows a list of FriendCircleUser entries and a separate tip string.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface UnReadView extends BaseMvpView {
    /***
     * 未读成员
     */

    void showUnreadUsers(List<FriendCircleUser> unreadUsers);

    void showUnreadTip(String tip);
}
