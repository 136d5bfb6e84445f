/*
 * View contract to show the user's face packages, remove one by position, or show an empty state.
 */
package com.dortarex.mixin.app.emoticon.view;

import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface MyEmojiView extends BaseMvpView{

    void showMyFaces(List<FacesPackageBean> list);

    void removeItem(int position);

    void showEmpty();

}
