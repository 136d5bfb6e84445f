/*
 * Declares the cloud-file operations run against the server: listing a folder, creating a folder,
 * deleting, renaming and moving items, and a space query. Each one takes the AppContext used for
 * parsing and returns an RxJava Observable that carries the parsed response.
 */
package com.dortarex.mixin.app.cloud.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.cloud.bean.CloudBeanList;
import com.dortarex.mixin.base.bean.Result;

import rx.Observable;

public interface CloudModel {
    Observable<CloudBeanList> getCloudDataList(final AppContext appContext, final long parentId, final int type);//获取云端文件列表

    Observable<Result> createCloudFolder(final AppContext appContext, final long parentId, final String folderName);

    Observable<Result> deleteFileOrFolder(final AppContext appContext, final String fileId);

    Observable<Result> renameFileOrFolder(AppContext appContext, final long fileId, final String newName);//重命名文件

    Observable<Result> moveFile(final AppContext appContext, String fileId, final long parentId);

    Observable<Result> getCloudSpace(final AppContext appContext);
}
