package com.dortarex.mixin.base.mvp.presenter;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

/**
 * Presenter的基类
 * 持有View对象，负责Model层取数据与UI层调用
 */
public class BaseMvpPresenter<V extends BaseMvpView> implements Presenter<V> {

    /**
     * Set by attachView and cleared by detachView. getView returns null outside that span, so
     * call isViewAttached first.
     */
    protected V view;
    public AppContext appContext = AppContext.getInstance();

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    /**
     * 获取View的操作对象
     */
    public V getView() {
        return view;
    }

    public static class MvpViewNotAttachedException extends RuntimeException {
        public MvpViewNotAttachedException() {
            super("请求数据前请先调用 attachView(MvpView) 方法与View建立连接");
        }
    }

}
