/*
 * Drives the folder list screen for the signed-in user, and each call starts a one-shot RxJava
 * observable. Its work runs on the io scheduler and its result is delivered to the attached view
 * on the main thread. loadFolders reads the folder list by user id and password type and hands it
 * to the view. deleteFolder shows a progress dialog, deletes on the io thread and then calls
 * loadFolders again, so the view is filled anew.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeFolderListView;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads and deletes safe-box folders of the current user. Work runs on Schedulers.io(), and results
 * arrive on the Android main thread.
 */
public class SafeFolderListPresenterImpl implements SafeFolderListPresenter{
    /**
     * Receives folder lists and progress state; the presenter never clears this reference, so it
     * stays held while any started observable runs.
     */
    private ISafeFolderListView view;
    private AppContext appContext;

    public SafeFolderListPresenterImpl(ISafeFolderListView view) {
        this.view = view;
        appContext = AppContext.getInstance();
    }

    @Override
    public void loadFolders() {
        Observable.create(new Observable.OnSubscribe<List<Folder>>() {
            @Override
            public void call(Subscriber<? super List<Folder>> subscriber) {
                List<Folder> folders = SafeService.getInstance(appContext).getFolders(appContext.getUserId(),appContext.getPasswordType());
                subscriber.onNext(folders);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Folder>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Failures go only to the log, so the view keeps whatever list it last showed.
                Logger.e("getFolders error:"+ e.toString());
            }
            @Override
            public void onNext(List<Folder> folders) {
                view.showFolders(folders);
            }
        });
    }

    @Override
    public void deleteFolder(final Folder folder){
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>(){
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                SafeService.getInstance(appContext).deleteFolder(folder);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                view.hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                view.hideProgress();
                Logger.e("deleteFolder error:"+ e.toString());
            }

            @Override
            public void onNext(Object o) {
                // onNext fires before onCompleted, so the reload starts before the progress dialog
                // is hidden.
                loadFolders();
            }
        });
    }
}
