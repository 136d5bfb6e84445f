/*
 * Declares the contract between the cloud file-list screen and its presenter: loading and
 * reloading folder pages, showing and caching items held in LongSparseArray maps keyed by long
 * ids, paging and loading checks, folder creation, rename, delete, refresh, and opening and
 * searching files. It extends Presenter bound to CloudView.
 */
package com.dortarex.mixin.app.cloud.presenter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.view.CloudView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

import java.util.ArrayList;
import java.util.List;

public interface CloudPresenter extends Presenter<CloudView> {
    public abstract void loadFolder(long parentId, int type);

    public abstract void reload();

    public abstract void showFolder(LongSparseArray<CloudBaseInfo> map, long folderId);

    public abstract void showFiles(LongSparseArray<CloudBaseInfo> items);

    public abstract boolean isLoading();

    public abstract void cacheFiles(LongSparseArray<CloudBaseInfo> list);

    public abstract boolean hasMorePages();

    public abstract void createFolder(long parentId, long fileId, String folderName);

    public abstract void renameItem(long fileId, String name);

    public abstract void deleteFiles(long count, ArrayList<String> deleteList);

    public abstract void refresh();

    public abstract void openCloudFile(Context context, CloudBaseInfo fileInfo);

    public abstract void searchFiles(String type);

    public abstract void showFileList(List<CloudBaseInfo> fileInfo);
}
