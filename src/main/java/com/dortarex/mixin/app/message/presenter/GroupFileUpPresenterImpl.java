/*
 * Lists and manages the uploads of one group. loadUploads queries the upload service on the io
 * scheduler and hands the list to the view on the main thread, while adding and removing an upload
 * go straight to static UploadService calls with the app context. The view is attached in the
 * constructor, so the presenter can be used as soon as it is created.
 */
package com.dortarex.mixin.app.message.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.app.message.view.GroupFileUpView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadListener;
import com.dortarex.mixin.dbhelper.upload.UploadService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupFileUpPresenterImpl extends BaseMvpPresenter<GroupFileUpView> implements GroupFileUpPresenter {
    private UploadService uploadService;


    /**
     * Attaches the view at once, before the upload service is fetched, so callers need no separate
     * attachView call.
     */
    public GroupFileUpPresenterImpl(GroupFileUpView view) {
        super();
        attachView(view);
        uploadService = UploadService.getInstance();
    }

    public void loadUploads(final long id) {
        Observable
                .create(new Observable.OnSubscribe<List<UploadInfo>>() {
                    @Override
                    public void call(Subscriber<? super List<UploadInfo>> subscriber) {
                        // With no service the stream completes without emitting, so the view is
                        // never updated.
                        if (uploadService != null) {
                            // The query takes the current user, the constant 3 and the group id.
                            subscriber.onNext(uploadService.getUploadsInGroup(appContext.getUserId(), 3, id));
                        }
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<UploadInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(List<UploadInfo> infoList) {
                        onUploads(infoList);
                    }

                    public void onUploads(List<UploadInfo> infoList) {
                        // The view may be gone by the time the io query finishes.
                        if (getView() != null) {
                            getView().showUploadList(infoList);
                        }
                    }
                });
    }

    public void addUpload(final UploadInfo upload) {
        UploadService.enqueue(appContext, upload);
    }

    public void removeUpload(UploadInfo upload) {
        UploadService.remove(appContext, upload);
    }

    public void pauseUpload(final UploadInfo info) {
    }

    /**
     * A non-static inner class, so its callbacks can reach this presenter's getView(); each one
     * returns early when no view is attached.
     */
    public class UploadFileListener extends UploadListener {
        @Override
        public void onStart(UploadInfo upload) {
            if (getView() == null) return;

        }

        @Override
        public void onProgress(UploadInfo upload) {
            if (getView() == null) return;

        }

        @Override
        public void onFinish(UploadInfo upload) {
            if (getView() == null) return;

        }

        @Override
        public void onError(UploadInfo upload, Exception error) {
            if (getView() == null) return;
        }
    }

}
