/*
 * Presenter contract for the group detail screen, typed to GroupDetailView, adding no methods.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.GroupDetailView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface GroupDetailPresenter extends Presenter<GroupDetailView> {

}
