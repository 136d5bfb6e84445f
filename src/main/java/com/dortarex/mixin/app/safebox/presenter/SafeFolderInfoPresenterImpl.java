/*
 * Backs the folder info screen for one folder id that is fixed at construction. It loads the
 * folder and localizes the names of locked built-in folders, saves edits, and deletes the folder
 * together with its files on disk. Each operation runs the service on the io scheduler and calls
 * the view on the main thread, with progress shown first and hidden on completion or error.
 */
package com.dortarex.mixin.app.safebox.presenter;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.safebox.view.ISafeFolderInfoView;
import com.dortarex.mixin.config.EnumType;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeFolderInfoPresenterImpl implements SafeFolderInfoPresenter {
    private ISafeFolderInfoView view = null;
    private AppContext appContext;
    /**
     * loadFolderInfo uses this id to fetch the folder, and deleteFolder uses it to list the files,
     * whatever the passed folder object's own id is.
     */
    private int folderId;

    public SafeFolderInfoPresenterImpl(ISafeFolderInfoView view, int folderId) {
        this.appContext = AppContext.getInstance();
        this.view = view;
        this.folderId = folderId;
    }

    public void loadFolderInfo() {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Folder>() {
            @Override
            public void call(Subscriber<? super Folder> subscriber) {
                subscriber.onNext(SafeService.getInstance(appContext).getFolder(appContext.getUserId(), folderId));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Folder>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                        view.showStatus(R.string.app_exception);
                        Logger.e("getFolderInfo error:" + e.toString());
                    }

                    @Override
                    public void onNext(Folder folder) {
                        onFolderLoaded(folder);
                    }

                    public void onFolderLoaded(Folder folder) {
                        // Only locked folders whose stored name exactly matches one of these
                        // English strings get a localized name. For example, a locked folder named
                        // Video Files is shown with safe_folder_video, and any other name is left
                        // as stored.
                        if (folder.getLockType() == EnumType.FolderLockType.LOCKED.code) {
                            if (folder.getName().equals("Images Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_picture));
                            } else if (folder.getName().equals("Audio Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_voice));
                            } else if (folder.getName().equals("Video Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_video));
                            } else if (folder.getName().equals("Text Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_other));
                            } else if (folder.getName().equals("Clound Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_cloud_download));
                            } else if (folder.getName().equals("Friend Files")) {
                                folder.setName(appContext.getString(R.string.safe_folder_friend_download));
                            }
                        }

                        // The folder is shown after any renaming, and the new name exists only on
                        // this object.
                        view.showFolder(folder);
                    }
                });
    }

    public void updateFolder(final Folder folder) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // The presenter stores the count that saveFolder returns.
                subscriber.onNext(SafeService.getInstance(appContext).saveFolder(appContext.getUserId(), folder));
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        view.hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideProgress();
                    }

                    @Override
                    public void onNext(Integer result) {
                        onUpdated(result);
                    }

                    public void onUpdated(Integer result) {
                        // Only a positive count counts as updated. Null, zero or a negative count
                        // shows safe_file_has_exist, and an exception only hides progress.
                        if (result != null && result > 0)
                            view.onFolderUpdated();
                        else
                            view.showStatus(R.string.safe_file_has_exist);
                    }
                });
    }

    public void deleteFolder(final Folder folder) {
        view.showProgress(R.string.dialog_loading);
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // The folder's type code picks which file type to list, so files of other types in
                // this folder are not visited here.
                int fileType = mapFileType(folder.getFolderType());
                SafeService service = SafeService.getInstance(appContext);
                List<SafeFile> files = service.getFiles(appContext.getUserId(), folderId, fileType);
                for (SafeFile file : files) {
                    File contentFile = new File(file.getFilePath());
                    // The exists checks let missing content or thumbnail files be skipped, and the
                    // return value of delete is ignored.
                    if (contentFile.exists())
                        contentFile.delete();

                    File thumbnailFile = new File(file.getThumbnailPath());
                    if (thumbnailFile.exists())
                        thumbnailFile.delete();
                }

                // The folder record is removed only after its files were deleted from disk. An
                // exception before this point leaves the record and goes to onError.
                SafeService.getInstance(appContext).deleteFolder(folder);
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
                        Logger.e("deleteFolder error:" + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        // onFolderDeleted is reached only through onNext, so a failure is only
                        // logged and the view learns nothing else.
                        view.onFolderDeleted();
                    }
                });
    }

    /**
     * Folder type codes 1 through 4 map to the matching SafeFileType codes, and any other value
     * yields 0.
     */
    private int mapFileType(int folderType) {
        int result = 0;
        switch (folderType) {
            case 1:
                result = EnumType.SafeFileType.PICTURE.code;
                break;
            case 2:
                result = EnumType.SafeFileType.VOICE.code;
                break;
            case 3:
                result = EnumType.SafeFileType.VIDEO.code;
                break;
            case 4:
                result = EnumType.SafeFileType.TEXT.code;
                break;
        }

        return result;
    }
}
