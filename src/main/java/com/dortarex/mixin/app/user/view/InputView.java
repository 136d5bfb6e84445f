/*
 * Contract through which a presenter reads the entered text and shows a hint.
 */
package com.dortarex.mixin.app.user.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface InputView extends BaseMvpView {
    String getInputText();

    void showHint(String hint);
}
