/*
 * MVP view for a group's files. It shows the list or a single file, and removes, renames or
 * downloads one. It also shows the total file count and a progress indicator.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface GroupFileView extends BaseMvpView {
    void showFiles(List<FriendCircleFile> friendCircleFiles);
    void showFile(FriendCircleFile friendCircleFile);
    void removeFile(FriendCircleFile friendCircleFile);
    void renameFile(FriendCircleFile fileVo);
    void showFileCount(int totalCount);
    void downloadFile(FriendCircleFile friendCircleFile);
    void showProgress();
}
