package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.app.user.bean.Guess;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * Callbacks a forgot-password presenter uses to report reset and code-sent outcomes.
 */
public interface ForgetPwdView extends BaseMvpView {
    void showResetSuccess();
    void showCodeSent();
    /** The contacts to recognise for the "guess your contacts" reset. */
    void showGuesses(List<Guess> guesses);
}
