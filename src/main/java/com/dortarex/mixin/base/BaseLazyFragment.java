/*
 * Defers loading until the fragment is both past onActivityCreated and visible to the user:
 * initData runs once when the activity is created, and loadData runs through tryLazyLoad whenever
 * both flags are true. setUserVisibleHint can arrive before onActivityCreated, in which case
 * tryLazyLoad does nothing and onActivityCreated reads the hint again.
 */
package com.dortarex.mixin.base;

import android.os.Bundle;

/**
 * 最为基类的Fragment，提供懒加载和界面加载的基本功能
 */
public abstract class BaseLazyFragment extends BaseFragment {

    /**
     * 是否对用户可见
     */
    protected boolean isVisible;

    /**
     * 是否准备完成
     * 执行完onActivityCreated后即为true
     */
    private boolean isPrepared;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isPrepared is set before initData runs. A page that is already visible loads here
        // once initData is done.
        isPrepared = true;
        initData();
        isVisible = getUserVisibleHint();
        tryLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // loadData runs on every switch to visible after preparation, not just the first, because
        // nothing records that it already ran.
        if (getUserVisibleHint()) {
            isVisible = true;
            tryLazyLoad();
        } else {
            isVisible = false;
            onUserInvisible();
        }
    }

    protected void tryLazyLoad() {
        if (isPrepared && isVisible) {
            loadData();
        } else {
            return;
        }
    }

    /**
     * 当Fragment对用户不可见的时候会被调用
     */
    protected void onUserInvisible() {

    }

    /**
     * 这是需要初始化的数据
     */
    protected abstract void initData();

    /**
     * 这是需要加载的数据
     */
    protected abstract void loadData();
}
