/*
 * Presenter contract for the group file screen, bound to GroupFileView and adding no methods.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.GroupFileView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface GroupFilesPresenter extends Presenter<GroupFileView> {

}
