/*
 * MVP view for a group chat screen, fed a FriendCircleGroup and its messages. Compared with
 * MessageDetailView it adds onMessageEdited and showLoading. It has no title, Chat, system-notice,
 * clear, refresh, scroll or send-failure callbacks. Message lists can replace, append to or
 * prepend to what is shown, and unread counts arrive as an Integer or an int.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface MessageGroupDetailView extends BaseMvpView {
    void hideEmpty();

    void showGroup(FriendCircleGroup friendCircleGroup);
    void removeMessage(MessageBean message);

    void addMessage(MessageBean message);

    void markSent(MessageBean message);

    void showUnread(Integer i);

    void onMessageSent(MessageBean message);
    void onMessageReceived(MessageBean message);
    void onMessageRead(MessageBean message);
    void onMessageEdited(MessageBean message);
    void onMessageRevoked(MessageBean message);
    void onFileProgress(MessageBean message);
    void onFileDownloaded(MessageBean message);
    void setUnreadCount(int unreadCount);
    void showLoading();
    void appendMessages(List<MessageBean> messages);

    void showMessages(List<MessageBean> messages);
    void prependMessages(List<MessageBean> messages);
    void updateMessage(MessageBean message);
}
