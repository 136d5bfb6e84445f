/*
 * Declares an MVP view with no methods beyond those of BaseMvpView.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface MessageView extends BaseMvpView {
}
