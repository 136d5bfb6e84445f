package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.MessageDetailView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

/**
 * Ties Presenter to MessageDetailView and declares nothing further.
 */
public interface MessageDetailPresenter extends Presenter<MessageDetailView>
{

}
