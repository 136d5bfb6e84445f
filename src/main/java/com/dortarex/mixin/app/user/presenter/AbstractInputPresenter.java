/*
 * Base for screens that edit one text value: attachView4 stores the view and a fresh
 * UserModelImpl, and submitInput reads the text, runs the subclass's validate and, only if that
 * passes, calls submitRequest. Subclasses keep their request in subscription so that detachView
 * can cancel it.
 */
package com.dortarex.mixin.app.user.presenter;

import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.InputView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import java.io.Serializable;

import rx.Subscription;

public abstract class AbstractInputPresenter extends BaseMvpPresenter<InputView> implements Serializable {

    public InputView view;
    public String inputValue;
    public UserModelImpl userModel;
    protected Subscription subscription;

    /**
     * Must run before submitInput, which reads view without a null check.
     */
    public void attachView4(InputView inputView) {
        this.view = inputView;
        this.userModel = new UserModelImpl();
    }

    public void submitInput() {
        inputValue = view.getInputText();
        if (!validate())
            return;
        submitRequest();
    }

    abstract boolean validate();

    public abstract void submitRequest();

    @Override
    public void detachView() {
        super.detachView();
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
    }
}
