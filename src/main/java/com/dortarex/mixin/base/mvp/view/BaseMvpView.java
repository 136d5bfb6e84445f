/*
 * Callbacks a presenter calls to drive its screen: progress on and off, toasts, messages, a count
 * and a status.
 */
package com.dortarex.mixin.base.mvp.view;

/**
 * 页面UI，负责数据回填，显示UI，与用户交互等。
 */
public interface BaseMvpView {

    void showProgress(int resId);

    void hideProgress();

    void showToast(String msg);

    void showCount(int counts);

    void showMessage(String msg);

    /**
     * 显示数据为空或数据加载失败时的页面显示
     */
    void showStatus(int status);


}
