/*
 * Declares no methods of its own and only extends BaseMvpView.
 */
package com.dortarex.mixin.app.user.widget;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface MineView extends BaseMvpView {
}
