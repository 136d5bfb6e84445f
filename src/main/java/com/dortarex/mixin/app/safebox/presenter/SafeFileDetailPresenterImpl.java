/*
 * Loads and saves a single safe file's detail for the view. Each method calls the service on the
 * io scheduler for the current user and the file's local id, then reports on the main thread with
 * progress shown before and hidden on completion or error.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeFileDetailView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeFileDetailPresenterImpl implements SafeFileDetailPresenter {
    private AppContext appContext;
    private ISafeFileDetailView view;

    public SafeFileDetailPresenterImpl(ISafeFileDetailView view) {
        this.view = view;
        this.appContext = AppContext.getInstance();
    }

    @Override
    public void loadDetail(final long localId) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<SafeFile>() {
            @Override
            public void call(Subscriber<? super SafeFile> subscriber) {
                // getFile is looked up by user id and local id, and its result is passed to
                // showFile unchanged.
                subscriber.onNext(SafeService.getInstance(appContext).getFile(appContext.getUserId(), localId));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SafeFile>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        // Load failures are only logged, so the view receives nothing beyond the
                        // hidden progress.
                        Logger.e("getSafeFileDetail error:" + e.toString());
                    }

                    @Override
                    public void onNext(SafeFile safeFile) {
                        showDetail(safeFile);
                    }

                    public void showDetail(SafeFile safeFile) {
                        view.showFile(safeFile);
                    }
                });
    }

    @Override
    public void saveDetail(final SafeFile safeFile, final String newName, final String newNote) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<SafeFile>() {
            @Override
            public void call(Subscriber<? super SafeFile> subscriber) {
                SafeService.getInstance(appContext).updateFilePaths(appContext.getUserId(), safeFile.getLocalId(), newName, newNote);
                // The same SafeFile instance passed in is emitted, and the callback shows only a
                // status message.
                subscriber.onNext(safeFile);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SafeFile>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        // Save failures are only logged, so the view shows no error text.
                        Logger.e("editSafeFileDetail error:" + e.toString());
                    }

                    @Override
                    public void onNext(SafeFile safeFile) {
                        onSaveSuccess(safeFile);
                    }

                    public void onSaveSuccess(SafeFile fileId) {
                        view.showStatus(R.string.safe_save_success);
                    }
                });
    }
}
