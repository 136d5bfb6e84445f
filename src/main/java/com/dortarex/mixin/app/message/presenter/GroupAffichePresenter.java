package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.GroupAfficheListView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

/**
 * @Description: ListPresenter接口
 */
public interface GroupAffichePresenter extends Presenter<GroupAfficheListView> {
}
