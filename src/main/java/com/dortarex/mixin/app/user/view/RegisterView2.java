/*
 * Lets a registration presenter read the form's text, including both password fields, and report
 * back through one of two callbacks.
 */
package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * Registration by application: the presenter reads the fields and reports the outcome.
 */
public interface RegisterView2 extends BaseMvpView {
    String getName();

    String getAccount();

    String getPassword();

    String getConfirmPassword();

    String getEmail();

    String getRemark();

    void onRegisterSuccess();

    void onRegisterFailed();
}
