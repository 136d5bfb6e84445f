/*
 * View contract that receives the credit detail list to display.
 */
package com.dortarex.mixin.app.integral.view;

import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface IIntegralTransactionView extends BaseMvpView {
    void showDetails(IntegralDetailList list);
}
