/*
 * Base class for safe box preview presenters, holding state that subclasses share: the view, the
 * source type, the folder key, a freshly generated AES key and the value kept in loginPassword.
 * attachView must be called before deleteSafeFiles, because it sets the view and appContext that
 * deletion uses. Both methods do their work on the io scheduler, deliver results on the main
 * thread, show progress before starting and hide it on completion or error.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafePreviewListView;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class AbstractSafePreviewListPresenter implements SafePreviewListPresenter, Serializable {
    protected String encryptKey;
    protected String folderKey;
    protected int sourceType;
    protected AppContext appContext;
    protected ISafePreviewListView view;
    protected String loginPassword;

    @Override
    public void attachView(ISafePreviewListView view, int sourceType, String folderKey) {
        this.appContext = AppContext.getInstance();

        this.view = view;
        this.sourceType = sourceType;
        this.folderKey = folderKey;
        // A new key is generated on each attachView and is not stored here, so each attach works
        // with a different key.
        this.encryptKey = EncDecUtil.generateAesKey();

        view.showProgress(R.string.dialog_loading);
        // subscribeOn moves the source onto the io scheduler no matter where it sits in the chain,
        // and observeOn delivers the callbacks on the main thread.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // loginPassword receives whatever getUserName returns for the current user id. It
                // stays at its previous value, null on first attach, until onNext runs, and it
                // does not change if the lookup fails.
                subscriber.onNext(PersonalService.getInstance(appContext).getUserName(appContext.getUserId()));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                AbstractSafePreviewListPresenter.this.view.hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                AbstractSafePreviewListPresenter.this.view.hideProgress();
                Logger.e("getLoginBasePassword error:" + e.toString());
            }

            @Override
            public void onNext(String loginPassword) {
                setLoginPassword(loginPassword);
            }

            public void setLoginPassword(String loginPassword) {
                AbstractSafePreviewListPresenter.this.loginPassword = loginPassword;
            }
        });
    }

    @Override
    public void deleteSafeFiles(final List<SafeFile> files) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // For each file, the thumbnail and the content are deleted from disk and the
                // record is then passed to moveFile by its local id. File.delete results are
                // ignored, so a missing file does not stop the loop. An exception from the service
                // ends the loop and goes to onError.
                for (SafeFile file : files) {
                    File thumbnailFile = new File(file.getThumbnailPath());
                    thumbnailFile.delete();

                    File contentFile = new File(file.getFilePath());
                    contentFile.delete();

                    SafeService.getInstance(appContext).moveFile(appContext.getUserId(), file.getLocalId());
                }

                // A single null item signals success, which is all the subscriber needs.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.delete_failed);
                        Logger.e("deleteSafeFile error:" + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        // On success hideLoading runs here and onCompleted then calls
                        // hideProgress. On error only the progress is hidden and delete_failed is
                        // shown.
                        view.hideLoading();
                    }
                });
    }
}
