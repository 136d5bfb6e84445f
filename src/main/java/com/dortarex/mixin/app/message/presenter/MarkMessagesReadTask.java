/*
 * Marks a list of messages as read in the message service, taking the application context from the
 * presenter it holds.
 */
package com.dortarex.mixin.app.message.presenter;

import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

class MarkMessagesReadTask implements Runnable {
    List messages;
    MessageDetailPresenterImpl presenter;

    @Override
    public void run() {
        MessageService.getInstance(presenter.appContext)
                .setMessagesStatus(messages, EnumType.ReadStatus.HAS_READ_SUCCESS.code);
    }
}
