/*
 * MVP view that refreshes itself and shows a whole FriendCircleAfficheList passed in one call.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface GroupAfficheListView extends BaseMvpView {
    void refresh();
    void showAfficheList(FriendCircleAfficheList afficheList);
}
