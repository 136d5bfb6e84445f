/*
 * Profile screen contract: a presenter pushes the user with integral info, a tel-visibility int
 * and an avatar URL.
 */
package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.app.user.bean.IntegralInfo;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface MyInfoView extends BaseMvpView {
    void showUserInfo(UserBean user, IntegralInfo integralInfo);
    void showTelVisible(int telVisible);
    void showAvatar(String url);
}
