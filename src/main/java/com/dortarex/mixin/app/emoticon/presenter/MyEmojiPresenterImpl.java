/*
 * Lists and deletes the current user's downloaded sticker packages. Both operations do their
 * database work on an IO thread and report back on the main thread. Deletion also clears the
 * package from AppContext's shared package collections and announces it through UIHelper.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.view.MyEmojiView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyEmojiPresenterImpl extends BaseMvpPresenter<MyEmojiView> implements MyEmojiPresenter {


    public MyEmojiPresenterImpl(MyEmojiView view) {
        attachView(view);
    }

    @Override
    public void loadDownloadedPackages() {
        // Reads the packages with the OVER status for the current user, emits that one list and
        // completes.
        rx.Observable.create(new rx.Observable.OnSubscribe<List<FacesPackageBean>>() {
            @Override
            public void call(Subscriber<? super List<FacesPackageBean>> subscriber) {
                subscriber.onNext(FacesDataPageUtil.getInstance(appContext)
                        .queryPackages(appContext.getUserId(),
                                EnumType.FileControlStatus.OVER.code, false).
                                getItems());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<FacesPackageBean>>() {
            @Override
            public void call(List<FacesPackageBean> items) {
                // getView() 需要通过异步回调再次检测
                if (getView() == null) {
                    return;
                }
                // A null or empty result shows the empty state instead of an empty list.
                if (items == null || items.isEmpty()) {
                    getView().showEmpty();
                } else {
                    getView().showMyFaces(items);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Query failures are only logged; the view keeps whatever it showed.
                Logger.e(throwable.toString());
            }
        });
    }

    @Override
    public void deletePackage(final FacesPackageBean packageBean, final int position) {
        getView().showProgress(R.string.dialog_loading);
        rx.Observable.create(new rx.Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // After resetPackage, the bean is removed from AppContext.facesPackages and its id
                // is passed to emoticonFacesByPackage.remove, so the shared collections stop
                // holding it.
                FacesDataPageUtil.getInstance(appContext).resetPackage(packageBean);
                AppContext.facesPackages.remove(packageBean);
                AppContext.emoticonFacesByPackage.remove(packageBean.getId());
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onNext(Object o) {
                // The deletion is announced even if the view has gone; the view is updated only
                // while attached.
                UIHelper.notifyFacePackageDeleted(appContext, packageBean.getId());
                if (getView() == null) {
                    return;
                }
                getView().hideProgress();
                getView().removeItem(position);
            }

            @Override
            public void onError(Throwable throwable) {
                // On failure the dialog is hidden and the error logged, and the row stays.
                getView().hideProgress();
                Logger.e(throwable.toString());
            }

            @Override
            public void onCompleted() {
            }
        });
    }


}
