/*
 * MVP view callback that reports an add-friend result as a string type.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.base.mvp.view.BaseMvpView;

public interface AddFriendView extends BaseMvpView {
    void showAddResult(String type);
}
