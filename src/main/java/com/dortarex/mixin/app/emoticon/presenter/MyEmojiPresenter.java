/*
 * Presenter contract for the user's downloaded sticker packages: listing them and deleting one at
 * a given list position.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.emoticon.view.MyEmojiView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface MyEmojiPresenter extends Presenter<MyEmojiView> {
    /**
     * 加载已下载的表情包
     */
    void loadDownloadedPackages();

    /**
     * 删除表情包
     */
    void deletePackage(FacesPackageBean packageBean, int position);
}
