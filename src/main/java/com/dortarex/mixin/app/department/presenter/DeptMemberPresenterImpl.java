/*
 * Loads one member's profile for the signed-in user and hands it to the view. The model builds the
 * bean from local databases, the stream observes on the main thread, and onNext calls showMember.
 * The model is built from appContext after the view is attached.
 */
package com.dortarex.mixin.app.department.presenter;

import com.dortarex.mixin.app.department.model.DeptMemberModelImpl;
import com.dortarex.mixin.app.department.view.IDeptMemberView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeptMemberPresenterImpl extends BaseMvpPresenter<IDeptMemberView> implements DeptMemberPresenter {

    private DeptMemberModelImpl model;

    public DeptMemberPresenterImpl(IDeptMemberView view) {

        attachView(view);
        model = new DeptMemberModelImpl(appContext);
    }

    public void loadMember(long memberId) {
        // loadUser does its database reads as soon as it is called, on the calling thread.
        // subscribeOn(io) only moves the subscription to a value that is already built.
        model.loadUser(appContext.getUserId(), memberId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserBean>() {
                    // Errors leave the view untouched; nothing is shown.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(UserBean user) {

                        getView().showMember(user);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


}
