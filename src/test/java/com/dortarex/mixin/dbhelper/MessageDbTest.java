/*
 * Checks message storage through MessageService and MessageDb on a fresh database for user 1001.
 * An outgoing text saved twice, first as sending and then as sent, must leave one row, which
 * loadMessagesPage reads back only within its own chat. Received messages saved directly through
 * MessageDb count as unread. A message still marked sending whose sequence number is more than a
 * minute old reads back as failed.
 */
package com.dortarex.mixin.dbhelper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.config.EnumType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageDbTest {

    private static final long USER = 1001, FRIEND = 2002;
    private AppContext app;
    private MessageService service;

    @Before
    public void freshDatabase() throws Exception {
        service = StandIn.freshMessages(USER);
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    @Test
    public void sentMessageIsStoredOnceAndReadBackInItsChat() {
        String chatId = Chat.buildKey(USER, FRIEND);
        MessageBean sent = new MessageBean();
        // as SendPersonAsyncTask2 prepares an outgoing text
        sent.fillSendInfo(app, sent, FRIEND, chatId, "hello", 0, 0, 0, EnumType.MessageType.TEXT.code, -1);
        sent.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        // Saved while sending, then again on success under the same uuid; the page of size 1 below
        // shows the second save updated the row instead of adding one.
        service.saveMessage(sent, EnumType.SaveType.SEND_MESSAGE.code);
        sent.setSendStatus(EnumType.SendStatus.SUCCESS.code);
        service.saveMessage(sent, EnumType.SaveType.SEND_MESSAGE.code);

        List<MessageBean> page = service.loadMessagesPage(null, USER, FRIEND, chatId, false, false).getOtherMessages();
        assertEquals(1, page.size());
        MessageBean read = page.get(0);
        assertEquals(sent.getUuid(), read.getUuid());
        // The fields come back as fillSendInfo filled them: text holds the chat id, filePath holds
        // the typed text, and voiceLength holds its last argument, -1.
        assertEquals(chatId, read.getText());
        assertEquals("hello", read.getFilePath());
        assertEquals(EnumType.SendStatus.SUCCESS.code, read.getSendStatus());
        assertEquals(-1, read.getVoiceLength());
        assertEquals(sent.getSeqNo(), read.getSeqNo());
        assertFalse(read.isHidden());
        // Loading is scoped to the chat: friend 3003's chat has no messages.
        assertTrue(service.loadMessagesPage(null, USER, 3003, Chat.buildKey(USER, 3003), false, false)
                .getOtherMessages().isEmpty());
    }

    @Test
    public void receivedMessagesCountAsUnreadAndStaleSendingReadsAsFailed() {
        String chatId = Chat.buildKey(USER, FRIEND);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            // as MessageService stores a received person message
            MessageBean received = new MessageBean();
            // Distinct uuids, so the two saves store two rows.
            received.setUuid("in-" + i);
            received.setText(chatId);
            received.setSenderId(USER);
            received.setToId(USER);
            received.setFromId(FRIEND);
            // Sequence numbers now - 10 and now - 9, both recent, unlike the stale message below.
            received.setSeqNo(now - 10 + i);
            // Saved through MessageDb directly; the boolean result confirms each insert.
            assertTrue(new MessageDb(app).saveMessage(received, EnumType.SaveType.RECEIVE_MESSAGE.code));
        }
        // Both received messages are counted, so received messages are stored as not read.
        assertEquals(2, service.countMessages(USER, chatId, EnumType.ReadStatus.NOT_READ.code));

        MessageBean stale = new MessageBean();
        stale.fillSendInfo(app, stale, FRIEND, chatId, "late", 0, 0, 0, EnumType.MessageType.TEXT.code, -1);
        stale.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        // 61 * 1000 ms puts the sequence number 61 seconds in the past, over one minute.
        stale.setSeqNo(now - 61 * 1000);
        service.saveMessage(stale, EnumType.SaveType.SEND_MESSAGE.code);
        // The send status is read back as a String here, so the expected code is converted before
        // comparing.
        assertEquals(String.valueOf(EnumType.SendStatus.FAILURE.code),
                new MessageDb(app).getMessage(stale.getUuid()).getSendStatus());
    }
}
