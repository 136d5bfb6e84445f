package com.dortarex.mixin.app.cloud.view;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

/**
 * 云盘主页
 */
public interface CloudView extends BaseMvpView {
    //显示空布局
    void showEmptyLayout();

    //隐藏空布局
    void hideEmpty();

    /**
     * 显示文件目录列表
     */
    void showFileList(List<CloudBaseInfo> list);

    /**
     * Network failure has its own state, separate from the empty layout.
     */
    void showNetworkError();

    /**
     * Clears the current list; showFileList fills it again.
     */
    void clearList();

    //显示进度布局
    void showUploadProgress();

    //隐藏进度布局
    void hideUploadProgress();

    /**
     * 显示上传进度条
     */
    void showProgress(long total, long done);

    //进入编辑模式
    void enterSelectMode();

    //退出编辑模式
    void exitSelectMode();

    /**
     * 显示选中文件列表
     */
    void showSelectedFiles(List<CloudBaseInfo> selected);

    //开始刷新
    void showRefreshing();

    //结束刷新
    void hideRefreshing();

    /**
     * Starts or stops the refresh spinner while a folder loads.
     */
    void setEditMode(boolean enabled);

    /**
     * 进入某个文件夹
     */
    void showFolder(CloudBaseInfo info);

    /**
     * 显示当前路径
     */
    void showPath(String updateVuidPath);

    void showTitle(String name);

    void showFileDetail(CloudBaseInfo item);

    void showWarning(String message);

    void showMessage2(String message);
}
