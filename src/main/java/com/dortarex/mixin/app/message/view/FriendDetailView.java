package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * showFriendStatus takes a raw int status. hideEmpty closes the screen once the friend is gone.
 */
public interface FriendDetailView extends BaseMvpView {
    void hideEmpty();

    void showFriendStatus(int status);
    void showUser(UserBean userVo);
}
