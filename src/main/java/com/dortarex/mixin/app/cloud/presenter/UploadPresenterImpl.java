/*
 * Loads the current user's upload records from UploadService on an IO thread and hands the list to
 * the attached UpListView on the main thread. The view is attached in the constructor. detachView
 * cancels a pending load before detaching, and the getView() null check skips a result that
 * arrives late. The single-item methods delegate to static UploadService calls that take
 * appContext.
 */
package com.dortarex.mixin.app.cloud.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.cloud.view.UpListView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UploadPresenterImpl extends BaseMvpPresenter<UpListView> implements UploadPresenter {
    private UploadService uploadService;
    private Subscription loadSubscription;

    public UploadPresenterImpl(UpListView view) {
        // Attaching first means getView() returns this view as soon as construction ends.
        attachView(view);
        uploadService = UploadService.getInstance();
    }

    public void loadUploadList() {
        loadSubscription = Observable.create(new Observable.OnSubscribe<List<UploadInfo>>() {//数据发射
            @Override
            public void call(Subscriber<? super List<UploadInfo>> subscriber) {
                // The current user id and the value 2 go straight to getUploads; if the query
                // throws, onError only logs the error and the view is left unchanged.
                subscriber.onNext(uploadService.getUploads(appContext.getUserId(), 2));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<List<UploadInfo>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(throwable.toString());
                    }

                    @Override
                    public void onNext(List<UploadInfo> infos) {
                        handleUploadList(infos);
                    }


                    public void handleUploadList(List<UploadInfo> infos) {
                        // getView() is null once the view has detached between the query and
                        // delivery, so the list is then dropped.
                        if (getView() != null) {
                            getView().showUploadList(infos);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    public void removeUpload(UploadInfo item) {
        UploadService.enqueue(appContext, item);
    }

    public void retryUpload(UploadInfo item) {
        UploadService.remove(appContext, item);
    }

    public void updateUpload(UploadInfo item) {

    }

    @Override
    public void detachView() {
        // Cancelling an unfinished load before the base detach keeps its result from being
        // delivered to a view that is gone.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        super.detachView();
    }
}
