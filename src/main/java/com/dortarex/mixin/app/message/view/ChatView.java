/*
 * MVP view for the chat list. It receives the full list of Chat objects, an unread total, and
 * removals by list position.
 */
package com.dortarex.mixin.app.message.view;

import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;

import java.util.List;

public interface ChatView extends BaseMvpView {
    void showChats(List<Chat> chats);

    void showUnreadCount(int count);

    void removeChatAt(int position);
}
