/*
 * Drives the department screen. It asks the model for a department's child departments or for
 * members matching a name, then passes each result list to the view on the main thread. Both model
 * calls fetch eagerly, so the lists are built on the calling thread before subscribeOn applies.
 * The model needs no Context because it reaches DeptService through AppContext.
 */
package com.dortarex.mixin.app.department.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.department.model.DeptModelImpl;
import com.dortarex.mixin.app.department.view.IDeptView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeptPresenterImpl extends BaseMvpPresenter<IDeptView> implements IDeptPresenter {

    private DeptModelImpl model;

    public DeptPresenterImpl(IDeptView view) {

        attachView(view);
        model = new DeptModelImpl();
    }

    public void loadDepartments(int departId) {
        model.getDepartments(departId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Department>>() {
                    // Errors are dropped; the view gets no call.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Department> departments) {

                        getView().showDepartments(departments);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


    public void searchUsers(String keyword) {

        // A null or empty keyword returns at once, so the view keeps whatever users it showed
        // before.
        if (TextUtils.isEmpty(keyword))
            return;
        model.searchUsers(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<UserBean>>() {
                    // As with departments, a failure produces no view update.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<UserBean> users) {

                        getView().showUsers(users);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });

    }
}
