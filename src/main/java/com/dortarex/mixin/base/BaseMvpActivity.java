/*
 * Activity base that obtains its presenter through the support LoaderManager under a fixed loader
 * id, attaches itself as the presenter's view when the loader delivers, clears the reference on
 * loader reset and detaches the view in onDestroy.
 */
package com.dortarex.mixin.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public abstract class BaseMvpActivity<P extends Presenter<V>, V extends BaseMvpView> extends BaseActivity implements LoaderManager.LoaderCallbacks<P>, BaseMvpView {

    public P presenter;

    private final int loaderId = 1000;

    @Override
    public Loader<P> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<P> loader, P data) {
        bindPresenter(loader, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLoader reuses a live loader with this id when one exists, so onLoadFinished can
        // deliver a presenter that already exists rather than a new one.
        getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    public void bindPresenter(Loader<P> loader, P data) {
        presenter = data;
        // data must be non-null because attachView is called on it directly.
        presenter.attachView((V) this);
    }

    @Override
    public void onLoaderReset(Loader<P> loader) {
        presenter = null;
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
