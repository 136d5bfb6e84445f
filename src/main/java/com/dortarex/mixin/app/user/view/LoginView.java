package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * Login screen contract: the presenter reads the account and password and reports a login.
 */
public interface LoginView extends BaseMvpView {
    String getAccount();

    void onLoginSuccess(String result);

    String getPassword();
}
