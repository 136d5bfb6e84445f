package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * Callbacks a forgot-password presenter uses to report reset and code-sent outcomes.
 */
public interface ForgetPwdView extends BaseMvpView {
    void showResetSuccess();
    void showCodeSent();
}
