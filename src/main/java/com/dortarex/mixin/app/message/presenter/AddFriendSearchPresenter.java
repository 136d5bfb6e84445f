/*
 * Contract for the user-search presenter of an AddSearchFriendView, adding one paged search call.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.view.AddSearchFriendView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

public interface AddFriendSearchPresenter extends Presenter<AddSearchFriendView>{
    void searchUsers(boolean clean);
}
