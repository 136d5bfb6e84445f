package com.dortarex.mixin.app.message.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.emoticon.EmojiStoreActivity;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.utils.SendPersonManager;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.MessageDb;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.MessageRecord;
import com.dortarex.mixin.service.ContractService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one messages and faces against the server stand-in: two friends, one app, logging in as one and
 * then the other; the messages go through MessageDetail, SendPersonManager, the server and the long
 * connection, end-to-end encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void friends() throws Exception {
        app = friends(standIn);
    }

    /** alice01 and bruno01, friends, each logged in once (alice last); the app as launched. */
    static AppContext friends(StandIn standIn) throws Exception {
        AppContext app = StandIn.launchedAfresh();
        standIn.friends("alice01", "bruno01");
        // each logs in once before anything is sent: the app keeps no history from before its first login
        standIn.logIn("bruno01");
        standIn.logIn("alice01");
        return app;
    }

    @After
    public void noPullHeldBack() {
        ContractService.messageSyncing = false;
    }

    private Account account(String name) {
        return standIn.account(name);
    }

    private MainActivity logIn(String name) throws Exception {
        return standIn.logIn(name);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        StandIn.waitFor(condition);
    }

    private MessageDetail openChat(String with) {
        return openChat(app, account(with).userID);
    }

    static MessageDetail openChat(AppContext app, long friendId) {
        Intent intent = new Intent(app, MessageDetail.class).putExtra("friendId", friendId)
                .putExtra("chatId", Chat.buildKey(app.getUserId(), friendId));
        return StandIn.open(Robolectric.buildActivity(MessageDetail.class, intent));
    }

    private MessageRecord send(MessageDetail chat, String text) throws Exception {
        int before = standIn.server.store().messages().size();
        ((EditText) chat.findViewById(R.id.et_message_input)).setText(text);
        chat.findViewById(R.id.btn_message_input_send).performClick();
        waitFor(() -> standIn.server.store().messages().size() > before);
        return standIn.server.store().messages().get(before);
    }

    /** The text of the first shown view with this id in the chat's list (the newest message first). */
    static String shown(MessageDetail chat, int id) {
        View view = shownView(chat, id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The first shown view with this id in the chat's list (the newest message first). */
    static View shownView(MessageDetail chat, int id) {
        RecyclerView list = chat.findViewById(R.id.recyc_msglist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    /** Waits until the chat shows this text in a view with this id (a refresh of the list may redraw it after) and asserts it did. */
    static void waitShown(MessageDetail chat, int id, String text) throws Exception {
        String[] seen = new String[1];
        StandIn.waitFor(() -> text.equals(seen[0] = shown(chat, id)));
        assertEquals(text, seen[0]);
    }

    @Test
    public void aTextSentByOneIsReadByTheOtherAndTheSenderSeesItRead() throws Exception {
        MessageRecord sent = send(openChat("bruno01"), "Hello Bruno, it is Alice");
        assertFalse("the server holds it encrypted", sent.content.contains("Hello"));

        logIn("bruno01");
        // stored, and the login's work in the background (syncs, saves) done, as when the user opens the chat
        waitFor(() -> MessageService.getInstance(app).messageExists(sent.msgID) && StandIn.backgroundDone());
        MessageDetail chat = openChat("alice01");
        waitShown(chat, R.id.tv_message_content_left, "Hello Bruno, it is Alice");
        // read, reported over the long connection
        waitFor(() -> "3".equals(sent.status));
        assertEquals("3", sent.status);

        logIn("alice01");
        MessageDetail mine = openChat("bruno01");
        waitShown(mine, R.id.tv_message_status, app.getString(R.string.message_send_status_has_read));
        // deleted from the chat, it is gone from the store, so it stays gone when the chat opens again
        longPressAndPick(mine, R.id.tv_message_content_right, app.getString(R.string.message_delete));
        waitFor(() -> !MessageService.getInstance(app).messageExists(sent.msgID));
        assertFalse(MessageService.getInstance(app).messageExists(sent.msgID));
    }

    @Test
    public void aMessagePushedOnTheLongConnectionIsStoredServedAndListed() throws Exception {
        MessageRecord sent = send(openChat("bruno01"), "Pushed to you");

        // bruno's pull over HTTP is held back: the message comes by the long connection's push
        ContractService.messageSyncing = true;
        MainActivity main = logIn("bruno01");
        waitFor(() -> "2".equals(sent.status));
        assertEquals("served, told back by update_msg_status", "2", sent.status);
        assertTrue(MessageService.getInstance(app).messageExists(sent.msgID));
        RecyclerView chats = main.findViewById(R.id.recyc_chatlist);
        waitFor(() -> chats.getChildCount() > 1);
        boolean listed = false;
        for (int i = 0; i < chats.getChildCount(); i++) {
            View row = chats.getChildAt(i);
            if ("alice01".contentEquals(((TextView) row.findViewById(R.id.tv_chat_item_name)).getText())) {
                listed = true;
                assertEquals(app.getString(R.string.chat_encrypt_text), ((TextView) row.findViewById(R.id.tv_chat_item_last_message)).getText().toString());
                assertEquals("1", ((TextView) row.findViewById(R.id.tv_chat_badge)).getText().toString());
            }
        }
        assertTrue(listed);
    }

    @Test
    public void aReconnectStoppedAsItStartsLeavesTheNextLoginItsLongConnection() throws Exception {
        // the reconnect a closed session schedules (MinaHandler), stopped by a logout before it has built its connector
        app.shutdownServices();
        LongConnManager.getInstance().connect(app, Urls.getInstance().getHost(true), ServerConfig.getPushPort());
        LongConnManager.getInstance().disconnect();
        logIn("bruno01");
        assertTrue(standIn.server.longConn.isOnline(account("bruno01").userID));
    }

    @Test
    public void aRecallIsForVipOnlyAndARecalledMessageIsGoneOnTheOtherSide() throws Exception {
        MessageDetail chat = openChat("bruno01");
        MessageRecord sent = send(chat, "Forget this");
        waitFor(() -> shown(chat, R.id.tv_message_status) != null);
        longPressAndPick(chat, R.id.tv_message_content_right, app.getString(R.string.message_back));
        assertEquals(app.getString(R.string.vip_tips_burn), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent.abort);

        logIn("bruno01");
        waitFor(() -> MessageService.getInstance(app).messageExists(sent.msgID));
        standIn.server.makeVip("alice01");
        logIn("alice01");
        MessageDetail again = openChat("bruno01");
        waitFor(() -> shown(again, R.id.tv_message_content_right) != null);
        longPressAndPick(again, R.id.tv_message_content_right, app.getString(R.string.message_back));
        waitFor(() -> sent.abort == 1);
        assertEquals(1, sent.abort);

        logIn("bruno01");
        // the recall comes with the messages pulled at the login
        waitFor(() -> EnumType.SendStatus.ABOTRMESSAGE.code.equals(new MessageDb(app).getMessageByIdAndUser(sent.msgID, app.getUserId()).getSendStatus()));
        MessageDetail theirs = openChat("alice01");
        waitShown(theirs, R.id.tv_message_notify, "\"alice01\" " + app.getString(R.string.message_abort_left));
        assertEquals(null, shown(theirs, R.id.tv_message_content_left));
    }

    @Test
    public void aMessageThatBurnsAfterReadingIsDestroyedOnTheServerWhenItBurns() throws Exception {
        MessageDetail chat = openChat("bruno01");
        chat.onCallback(null, R.id.message_livetime, 5L);
        MessageRecord sent = send(chat, "Read me once");

        logIn("bruno01");
        waitFor(() -> MessageService.getInstance(app).messageExists(sent.msgID) && StandIn.backgroundDone());
        MessageDetail theirs = openChat("alice01");
        waitFor(() -> shownView(theirs, R.id.rl_message_left_bg) != null);
        shownView(theirs, R.id.rl_message_left_bg).performClick();
        // it burns 5 s after the reading, and the server's copy with it: no other login gets it again
        waitFor(() -> sent.destroyed);
        assertTrue(sent.destroyed);
        waitShown(theirs, R.id.tv_message_notify, app.getString(R.string.message_destory_left));
    }

    @Test
    public void aBuiltInFaceAndAPackageFacePickedInThePanelReachTheFriend() throws Exception {
        // the faces' singleton keeps the database of an earlier test
        StandIn.reset(FacesDataPageUtil.class);
        // the store's free package, installed as its row's button does
        RecyclerView store = StandIn.open(Robolectric.buildActivity(EmojiStoreActivity.class)).findViewById(R.id.rv_emoji);
        waitFor(() -> store.getAdapter().getItemCount() == 2);
        store.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_emoji_operate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // installed once its faces' data is saved too (DEALOVER)
        waitFor(() -> FacesDataPageUtil.getInstance(app).queryPackages(app.getUserId(), EnumType.FileControlStatus.DEALOVER.code, false)
                .getItems().stream().anyMatch(each -> each.getId() == 2));

        MessageDetail chat = openChat("bruno01");
        chat.findViewById(R.id.iv_message_input_emoji).performClick();
        ViewPager faces = chat.findViewById(R.id.vp_message_input_emoji);
        waitFor(() -> faces.getChildCount() > 0);
        PagerAdapter builtIn = faces.getAdapter();
        // a built-in face goes into the input as its name, sent with the text
        ((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
        MessageRecord smile = send(chat, ((EditText) chat.findViewById(R.id.et_message_input)).getText().toString());
        ((RecyclerView) chat.findViewById(R.id.rv_message_input_emoji_footer)).findViewHolderForAdapterPosition(1).itemView.performClick();
        GridView[] packageFaces = new GridView[1];
        waitFor(() -> faces.getAdapter() != builtIn && (packageFaces[0] = (GridView) faces.getChildAt(0)) != null);
        int before = standIn.server.store().messages().size();
        // a sideways drag that starts on a face's name turns the page and sends nothing
        View name = packageFaces[0].getChildAt(0).findViewById(R.id.tv_face_item_name);
        Rect at = new Rect();
        name.getDrawingRect(at);
        faces.offsetDescendantRectToMyCoords(name, at);
        int[] xs = {faces.getWidth() * 15 / 16, faces.getWidth() * 5 / 8, faces.getWidth() * 3 / 8, faces.getWidth() / 16};
        for (int i = 0; i < xs.length; i++) {
            faces.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], at.centerY(), 0));
        }
        faces.dispatchTouchEvent(MotionEvent.obtain(0, xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], at.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, faces.getCurrentItem());
        assertEquals(before, standIn.server.store().messages().size());
        // a package's face is sent as it is tapped
        packageFaces[0].performItemClick(null, 0, 0);
        waitFor(() -> standIn.server.store().messages().size() > before);
        MessageRecord face = standIn.server.store().messages().get(before);
        assertEquals(EnumType.MessageType.NOTIFY.code, face.msgType);

        logIn("bruno01");
        waitFor(() -> MessageService.getInstance(app).messageExists(face.msgID) && StandIn.backgroundDone());
        assertTrue(MessageService.getInstance(app).messageExists(smile.msgID));
        waitShown(openChat("alice01"), R.id.tv_message_content_left, "[smile]");
    }

    private void longPressAndPick(MessageDetail chat, int id, String option) throws Exception {
        assertTrue(shownView(chat, id).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        pick(option);
    }

    /** Picks the option with this text in the showing options dialog. */
    static void pick(String option) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (option.equals(options.getAdapter().getItem(i))) {
                options.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
