/*
 * Contract for the chat-list presenter; it adds no methods to Presenter.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.ChatView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface ChatPresenter extends Presenter<ChatView> {
}
