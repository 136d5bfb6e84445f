/*
 * Registration screen contract: the presenter reads password, confirmation, code and invite code,
 * then triggers countdown, check errors or login.
 */
package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface RegisterView1 extends BaseMvpView {
    void setPhone(String text);
    String hideEmpty();

    String getPassword();
    String getCode();
    String getInviteCode();
    String getConfirmPassword();

    void showCheckError();
    void startCountdown();

    void jumpToLogin();
}
