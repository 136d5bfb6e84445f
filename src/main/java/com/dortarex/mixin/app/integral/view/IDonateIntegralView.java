/*
 * View contract for the donate screen: an error message or the new credit.
 */
package com.dortarex.mixin.app.integral.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface IDonateIntegralView extends BaseMvpView {
    void showError(String result);

    void showCredit(long credit);
}
