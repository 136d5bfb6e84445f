package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * showFriendStatus takes a raw int status. showEmpty covers the case where no user is shown.
 */
public interface FriendDetailView extends BaseMvpView {
    void showEmpty();

    void showFriendStatus(int status);
    void showUser(UserBean userVo);
}
