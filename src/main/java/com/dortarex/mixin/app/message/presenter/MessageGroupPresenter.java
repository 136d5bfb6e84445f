/*
 * Binds Presenter to MessageGroupDetailView and adds no further methods of its own.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.MessageGroupDetailView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface MessageGroupPresenter extends Presenter<MessageGroupDetailView>
{

}
