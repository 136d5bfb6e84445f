/*
 * View contract for acting on one cloud file: open it, show its info, share or delete it, then
 * refresh or close the screen.
 */
package com.dortarex.mixin.app.cloud.view;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface OPenFileView extends BaseMvpView {

    void openFile(CloudBaseInfo item);

    void showFileInfo(CloudBaseInfo item);

    void shareFile(CloudBaseInfo info);

    void deleteFile(CloudBaseInfo info);


    void refresh();

    void finish();


}
