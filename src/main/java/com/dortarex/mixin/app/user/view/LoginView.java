package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * Login screen contract; setAccount fills the account field from the presenter.
 */
public interface LoginView extends BaseMvpView {
    String refresh();

    void setAccount(String account);

    String hideEmpty();
}
