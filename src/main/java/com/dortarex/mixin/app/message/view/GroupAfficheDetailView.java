/*
 * MVP view that refreshes itself and shows a single FriendCircleAffiche passed in by the
 * presenter.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface GroupAfficheDetailView extends BaseMvpView {
    void refresh();
    void showAffiche(FriendCircleAffiche friendCircleAffiche);
}
