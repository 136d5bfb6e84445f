package com.dortarex.mixin.base.mvp.presenter;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * 页面View的协调者Presenter接口
 */
public interface Presenter<V extends BaseMvpView> {

    /**
     * View和Presenter建立连接
     */
    void attachView(V view);

    /**
     * View销毁时断开View和Presenter的连接
     */
    void detachView();

}
