/*
 * MVP view for friend requests. It shows the notify list, accept results and per-position updates,
 * the pending, accepted and rejected counts, and can refresh.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.NewNotify;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface NewFriendView extends BaseMvpView {
    void showAcceptResult(NewNotify newNotify, int position);
    void showNotifies(List<NewNotify> lists);
    void updateNotify(NewNotify newNotify, int position);
    void setPendingCount(int count);
    void setAcceptedCount(int acceptCount);

    void setRejectedCount(int rejectCount);
    void refresh();
}
