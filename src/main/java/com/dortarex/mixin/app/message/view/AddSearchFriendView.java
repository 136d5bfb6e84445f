/*
 * MVP view for a friend search. It shows a first list of users, appends later lists, and hides the
 * empty state and a progress indicator.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface AddSearchFriendView extends BaseMvpView {
    /**
     * Unlike the other callbacks here, refresh returns a String to the caller.
     */
    String refresh();

    void hideEmpty();
    void showSearchResult(List<UserBean> lists);

    void appendSearchResult(List<UserBean> lists);

    void hideProgress2();
}
