package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.FriendDetailView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

/**
 * @ClassName: FriendDetailPresenter
 * @Description: DetailPresenter接口
 */
public interface FriendDetailPresenter extends Presenter<FriendDetailView> {
}
