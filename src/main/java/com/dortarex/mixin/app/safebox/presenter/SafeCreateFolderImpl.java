/*
 * Creates a safe box folder for the view. The service call runs on the io scheduler, and its
 * numeric result becomes a boolean that the main thread turns into either a created callback or an
 * already-exists message.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeCreateFolderView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeCreateFolderImpl implements SafeCreateFolderPresenter {
    private ISafeCreateFolderView view;
    private AppContext appContext;

    public SafeCreateFolderImpl(ISafeCreateFolderView view) {
        this.appContext = AppContext.getInstance();
        this.view = view;
    }

    @Override
    public void createFolder(final int folderType, final String name) {
        // Progress is hidden in both onCompleted and onError, so it always closes once the call
        // ends.
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SafeService service = SafeService.getInstance(appContext);
                // Any nonzero return counts as success. For example, a return of 0 becomes false,
                // and handleResult then shows safe_file_has_exist.
                subscriber.onNext(service.createFolder(folderType, name) != 0);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        // A thrown exception is reported as app_exception rather than as an
                        // existing name.
                        view.showStatus(R.string.app_exception);
                        Logger.e("createFolder error:" + e.toString());
                    }

                    @Override
                    public void onNext(Boolean result) {
                        handleResult(result);
                    }

                    public void handleResult(Boolean result) {
                        if (result)
                            view.onFolderCreated();
                        else
                            view.showStatus(R.string.safe_file_has_exist);
                    }
                });
    }
}
