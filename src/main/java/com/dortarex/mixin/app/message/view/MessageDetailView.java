/*
 * MVP view for a chat screen. The presenter fills it with a title and group id, the Chat, message
 * lists and system notices. It keeps the screen current through add, remove, update, mark-sent and
 * send-failure calls. The on* events cover sent, received, read, revoked and downloaded messages
 * and file progress. Message lists can replace what is shown, be appended at the end or prepended
 * at the start. Unread counts arrive either as an Integer or as an int.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface MessageDetailView extends BaseMvpView {
    void showTitle(String title, String groupId);

    void showChat(Chat chat);

    void showMessages(List<MessageBean> messages);


    void showSystemNotices(List<SystemNoticeBean> systemNotices);

    void removeMessage(MessageBean message);

    void addMessage(MessageBean message);

    void clearMessages();

    void hideEmpty();

    void refresh();

    void markSent(MessageBean message);

    void showSendFailure(MessageBean message);

    void showUnread(Integer i);

    void onMessageSent(MessageBean message);
    void onMessageReceived(MessageBean message);
    void onMessageRead(MessageBean message);
    void onMessageRevoked(MessageBean message);
    void onFileProgress(MessageBean message);
    void onFileDownloaded(MessageBean message);
    void setUnreadCount(int unreadCount);
    void appendMessages(List<MessageBean> messages);
    void scrollToBottom();
    void prependMessages(List<MessageBean> messages);
    void updateMessage(MessageBean message);
}
