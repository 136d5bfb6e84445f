/*
 * Loader that keeps one presenter built by the factory. onStartLoading redelivers the cached
 * presenter; otherwise forceLoad makes onForceLoad create and deliver one at once. onReset drops
 * it, so the next start builds a new one.
 */
package com.dortarex.mixin.base.mvp.presenter;

import android.content.Context;
import android.support.v4.content.Loader;

public class PresenterLoader<P extends Presenter> extends Loader<P> {

    private final PresenterFactory<P> factory;
    private P presenter;

    public PresenterLoader(Context context, PresenterFactory<P> presenterFactory) {
        super(context);
        this.factory = presenterFactory;
    }

    @Override
    protected void onStartLoading() {
        if (presenter != null) {
            deliverResult(presenter);
            return;
        }
        forceLoad();
    }

    @Override
    protected void onForceLoad() {
        presenter = factory.createPresenter();
        deliverResult(presenter);
    }

    @Override
    protected void onReset() {
        presenter = null;
    }

}
