/*
 * Exercises the chat list table through MessageService and ChatDb on a fresh database for user
 * 1001. receive writes a chat row as a received person message does: it reads the chat's current
 * unread count and adds one. Repeated messages from one friend must therefore collapse into one
 * row whose count grows. The single test then checks counts, pinning, clearing and unpinning in
 * order. Each step depends on the state the previous one left.
 */
package com.dortarex.mixin.dbhelper;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.config.EnumType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatDbTest {

    private static final long USER = 1001;
    private static final int PERSON = EnumType.CHATTYPE.PERSON.code;
    private static final int BASE = EnumType.PasswordType.BASE_PASSWORD.code;
    private AppContext app;
    private MessageService service;
    private ChatDb chatDb;

    @Before
    public void freshDatabase() throws Exception {
        service = StandIn.freshMessages(USER);
        app = (AppContext) RuntimeEnvironment.getApplication();
        chatDb = new ChatDb(app);
    }

    /** As MessageService keeps the chat row of a received person message: unread count + 1. */
    private Chat receive(long friendId, long seqNo) {
        // The chat id is stored in content, and find matches rows on that field.
        String chatId = Chat.buildKey(USER, friendId);
        Chat chat = new Chat();
        chat.setContent(chatId);
        chat.setTime(USER);
        chat.setCreateTime(USER);
        chat.setModifyTime(friendId);
        chat.setFileName("msg-" + seqNo);
        chat.setSequence(seqNo);
        chat.setChatType(PERSON);
        // Read before the save: the first message gives 0 + 1 = 1 and the second gives 1 + 1 = 2.
        chat.setUnreadCount(chatDb.getPersonNotReadCount(USER, chatId) + 1);
        service.saveChat(chat);
        return chat;
    }

    /**
     * Scans the user's chat list for the row whose content is the chat id, and throws
     * AssertionError so a missing row fails the test with its id.
     */
    private Chat find(String chatId) {
        for (Chat chat : service.getChatList(USER, BASE)) {
            if (chatId.equals(chat.getContent())) return chat;
        }
        throw new AssertionError("no chat " + chatId);
    }

    @Test
    public void chatKeepsOneRowCountsUnreadAndStaysPinnedUntilUnpinned() {
        Chat first = receive(2002, 10);
        receive(2002, 20);
        Chat other = receive(3003, 30);
        String chatId = first.getContent();

        List<Chat> chats = service.getChatList(USER, BASE);
        // Three messages from two friends leave two rows, not three.
        assertEquals(2, chats.size());
        assertEquals(2, find(chatId).getUnreadCount());
        // The latest message's file name replaces the earlier one on the same row.
        assertEquals("msg-20", find(chatId).getFileName());
        // The returned 3 equals the unread counts summed: 2 for friend 2002 and 1 for friend 3003.
        assertEquals(3, service.clearChatType(USER, BASE));
        // The returned 2 matches that total without the other chat's single unread message.
        assertEquals(2, service.updateChatByType(USER, BASE, other.getContent()));

        // pinned as ChatPresenterImpl.pinChat does; a later message (stick time 0) keeps the pin
        long pinTime = System.currentTimeMillis();
        // Pinning passes the chat's time field, which receive set to USER, as the lookup value.
        chatDb.updateStickTopTime(first.getTime(), chatId, first.getChatType(), pinTime);
        // A fourth message from 2002 saves the row again, with its stick time left at 0.
        receive(2002, 40);
        assertEquals(pinTime, find(chatId).getLastTime());
        // The other chat was never pinned, so its last time stays 0.
        assertEquals(0, find(other.getContent()).getLastTime());

        // opening the chat clears its unread count (MessageDetail / ShowBurnMsgActivity)
        service.setChatState(chatId, 0, PERSON);
        assertEquals(0, chatDb.getPersonNotReadCount(USER, chatId));
        // Once the pinned chat's 3 unread are cleared, only the other chat's 1 remains.
        assertEquals(1, service.clearChatType(USER, BASE));

        // A stick time of 0 removes the pin.
        chatDb.updateStickTopTime(first.getTime(), chatId, first.getChatType(), 0);
        assertEquals(0, find(chatId).getLastTime());
    }
}
