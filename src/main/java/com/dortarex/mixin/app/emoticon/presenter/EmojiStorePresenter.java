/*
 * Presenter contract for the sticker store, bound to an IEmojiStoreView.
 */
package com.dortarex.mixin.app.emoticon.presenter;

import com.dortarex.mixin.app.emoticon.view.IEmojiStoreView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface EmojiStorePresenter extends Presenter<IEmojiStoreView> {

}
