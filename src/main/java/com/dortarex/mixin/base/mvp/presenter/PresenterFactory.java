package com.dortarex.mixin.base.mvp.presenter;

/**
 * PresenterLoader calls this to build a presenter when none is cached.
 */
public interface PresenterFactory<P extends Presenter> {

    /**
     * Creates a new presenter instance.
     */
    P createPresenter();

}
