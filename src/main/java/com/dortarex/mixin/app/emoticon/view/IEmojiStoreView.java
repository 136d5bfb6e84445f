/*
 * View contract letting an emoji store presenter display one face package or a list of them.
 */
package com.dortarex.mixin.app.emoticon.view;

import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface IEmojiStoreView extends BaseMvpView {

    void showFacesPackage(FacesPackageBean facesPackageBean);

    void showFacesPackages(List<FacesPackageBean> list);
}
