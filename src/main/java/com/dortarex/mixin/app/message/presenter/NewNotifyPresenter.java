/*
 * The agree, refuse and reject calls each take a NewNotify and its list position, while the two
 * delete calls take only the notify.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.bean.NewNotify;

/**
 * Actions of the new-notify screen: friend requests and group applications.
 */
public interface NewNotifyPresenter {
    void loadNotifies(boolean showLoading);

    void agreeFriendRequest(NewNotify notify, int position);

    void refuseFriendRequest(NewNotify notify, int position);

    void agreeGroupApply(NewNotify notify, int position);

    void rejectGroupApply(NewNotify notify, int position);

    void deleteNotify(NewNotify notify);

    void deleteGroupNotify(NewNotify notify);
}
