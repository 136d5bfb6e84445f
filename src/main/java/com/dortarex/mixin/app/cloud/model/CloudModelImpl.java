/*
 * Implements CloudModel with one POST request per operation. Each method fills HttpParams, posts
 * them to a URL taken from the Urls singleton, and turns the response body into a String exposed
 * as an Observable. A map step then logs the raw body under the "dds_net" tag and parses it into a
 * bean: CloudBeanList for the folder listing and Result for every other call. The methods share no
 * state, so they can be called in any order.
 */
package com.dortarex.mixin.app.cloud.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.cloud.bean.CloudBeanList;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import rx.Observable;
import rx.functions.Func1;

/**
 * 云端文件的网络请求类
 */
public class CloudModelImpl implements CloudModel {
    @Override
    public Observable<CloudBeanList> getCloudDataList(final AppContext appContext, long parentId, int type) {
        // Both values are sent as given, under the keys pid and type that the listing request
        // carries.
        HttpParams params = new HttpParams();
        params.put("pid", parentId);
        params.put("type", type);
        // transform first converts the raw response to a String, and RxAdapter then wraps it as an
        // Observable; the map below runs on each body that is emitted.
        return OkGoUtils.postRequest(Urls.getInstance().getCloudIndexUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, CloudBeanList>() {
            @Override
            public CloudBeanList call(String s) {
                LogUtil.logDebug("dds_net", "getCloudDataList:" + s);
                // Parsing needs appContext, which is why the parameter is final and can be
                // captured by the anonymous Func1.
                return CloudBeanList.parseResponse(appContext,s);
            }
        });
    }


    @Override
    public Observable<Result> createCloudFolder(final AppContext appContext, long parentId, String folderName) {
        HttpParams params = new HttpParams();
        // The folder id goes under pid, the same key used for listing and moving, and the new name
        // goes under name, the same key rename uses.
        params.put("pid", parentId);
        params.put("name", folderName);
        return OkGoUtils.postRequest(Urls.getInstance().getCloudAddUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, Result>() {
            @Override
            public Result call(String s) {
                LogUtil.logDebug("dds_net", "CreateCloudFolder:" + s);
                return Result.fromJsonMap(appContext,s);
            }
        });
    }

    @Override
    public Observable<Result> deleteFileOrFolder(final AppContext appContext, String fileId) {
        HttpParams params = new HttpParams();
        // Here the item id is sent as a String, while renameFileOrFolder sends a long under the
        // same id key.
        params.put("id", fileId);
        return OkGoUtils.postRequest(Urls.getInstance().getCloudDestroyUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, Result>() {
            @Override
            public Result call(String s) {
                LogUtil.logDebug("dds_net", "deleteFileOrFolder:\n" + s);
                return Result.fromJsonMap(appContext,s);
            }
        });
    }

    @Override
    public Observable<Result> renameFileOrFolder(AppContext appContext, long fileId, String newName) {
        HttpParams params = new HttpParams();
        params.put("id", fileId);
        params.put("name", newName);
        return OkGoUtils.postRequest(Urls.getInstance().getCloudRenameUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, Result>() {
            @Override
            public Result call(String s) {
                LogUtil.logDebug("dds_net", "renameFileOrFolder:\n" + s);
                return Result.fromJsonMap(appContext,s);
            }
        });
    }

    @Override
    public Observable<Result> moveFile(final AppContext appContext, String fileId, long parentId) {
        HttpParams params = new HttpParams();
        // id names the item and pid names the destination folder, matching how the listing and
        // create calls use pid for a folder.
        params.put("id", fileId);
        params.put("pid", parentId);
        return OkGoUtils.postRequest(Urls.getInstance().getCloudMoveUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, Result>() {
            @Override
            public Result call(String s) {
                LogUtil.logDebug("dds_net", "moveFile:" + s);
                return Result.fromJsonMap(appContext,s);
            }
        });
    }

    @Override
    public Observable<Result> getCloudSpace(final AppContext appContext) {
        // No parameters are added, but an empty HttpParams is still passed so this call follows
        // the same postRequest path as the others.
        HttpParams params = new HttpParams();
        return OkGoUtils.postRequest(Urls.getInstance().getCloudFreeUrl(), params).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, Result>() {
            @Override
            public Result call(String s) {
                LogUtil.logDebug("dds_net", "getCloudSpace:" + s);
                return Result.fromJsonMap(appContext,s);
            }
        });
    }
}
