/*
 * Drives voice calls and meetings through the app under Robolectric, while the other participant
 * is played by Phone, an OkHttp WebSocket client that exchanges JSON signalling frames with
 * standIn.server's webrtc host. Before each test WebRTCManager is reset, the app is launched
 * afresh and three accounts are made friends. phoneOf logs the other user in through the login
 * screen to capture that session, then switches the app to the user under test. Assertions read
 * the activities the app started, the visible texts of a screen, the chat records MessageService
 * keeps and the latest toast. The view helpers find things by visible text and click the nearest
 * clickable part.
 */
package com.dortarex.mixin.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.ui.ChatRoomActivity;
import com.dalsanor.webrtclib.ui.IncomingActivity;
import com.dalsanor.webrtclib.ui.OutgoingActivity;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.SelectGroupMemberListActivity;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.presenter.SelectGroupMemberListSendVoipPresenterImpl;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls against the server stand-in: the app on one side of a call, and the other side's
 * phone played here as the call module speaks to the stand-in's signalling.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * A JUnit rule, so its setup and teardown run around every test; the tests reach the server,
     * the accounts and the logins through it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void friends() throws Exception {
        // The reset comes before the launch, so the app launched next starts with WebRTCManager
        // freshly reset.
        StandIn.reset(WebRTCManager.class);
        app = StandIn.launchedAfresh();
        // The three accounts that the tests use as caller, callee and meeting members.
        standIn.friends("alice01", "bruno01", "carla01");
    }

    /** The other side's phone: the signalling as the call module speaks it, logged in with the user's session. */
    private class Phone extends WebSocketListener {
        /**
         * OkHttp delivers frames on its own reader thread, so a thread-safe queue hands them to
         * the test thread, which blocks in next().
         */
        final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Phone(String session) throws Exception {
            // The socket opens asynchronously; OkHttp queues frames sent before it opens, so the
            // login frame goes out first once it is connected.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://" + standIn.server.webrtcHost()).build(), this);
            send(new JSONObject().put("type", "login").put("session", session));
        }

        void send(JSONObject frame) {
            socket.send(frame.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // A frame that is not JSON throws rather than being skipped.
            try {
                heard.add(new JSONObject(text));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject next() throws Exception {
            // poll gives null once 10 seconds pass with no frame, and the assertion turns that
            // into a failure.
            JSONObject frame = heard.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing heard", frame);
            return frame;
        }
    }

    /** The screen of this type the app started, created. */
    private static <T extends Activity> T started(Class<T> type) throws Exception {
        // A one-slot array lets the lambda record the match, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        StandIn.waitFor(() -> {
            // Each getNextStartedActivity call removes an intent from Robolectric's queue, so
            // intents for other classes that come before the match are consumed and lost to any
            // later started() call.
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        // The screen is built from the found intent, so it sees the extras the app put there;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    private static View button(Activity screen, String text) {
        // Relies on the screen's layout: the content's first child must have a ViewGroup of
        // buttons as its third child, or the casts or the search fail.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // contentEquals compares characters with any CharSequence, so a styled button text
            // still matches a plain string.
            if (text.contentEquals(((TextView) buttons.getChildAt(i)).getText())) return buttons.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    /** The messages of the chat with this user, newest first. */
    private List<MessageBean> records(String with) {
        // The chat key is built from the app user's id and the friend's id in the same order
        // openChat uses, so both read and show the same chat.
        long friendId = standIn.account(with).userID;
        return MessageService.getInstance(app).loadMessagesPage(null, app.getUserId(), friendId,
                Chat.buildKey(app.getUserId(), friendId), false, false).getOtherMessages();
    }

    private MessageDetail openChat(String with) {
        long friendId = standIn.account(with).userID;
        // The chat screen gets both the friend's id and the chat key as extras.
        return Robolectric.buildActivity(MessageDetail.class, new Intent(app, MessageDetail.class).putExtra("friendId", friendId)
                .putExtra("chatId", Chat.buildKey(app.getUserId(), friendId))).setup().get();
    }

    /** The titles of the chat's extend panel, opened. */
    private static List<String> extendTitles(MessageDetail chat) {
        // Idling the main looper runs what the click posted, so the grid shows its entries before
        // texts reads them.
        chat.findViewById(R.id.iv_message_input_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts(chat.findViewById(R.id.grid_message_extend));
    }

    /** The texts of the views shown below the root, in order. */
    private static List<String> texts(Object root) {
        List<String> texts = new ArrayList<>();
        // For an Activity the walk starts at the window's decor view, so everything in the window
        // counts, not only the content view.
        collect(root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown leaves out views that are hidden themselves or under a hidden parent; the walk
        // is depth-first in child order, which gives the order the tests index into.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Clicks the part of the panel's entry with this title that takes clicks (its icon). */
    private static void tapEntry(View panel, String title) {
        // Walks up from the titled view; at each level the whole subtree is searched for a view
        // with a click listener, so the nearest clickable part of the entry is clicked rather than
        // its title.
        for (View at = find(panel, title); at != null; at = (View) at.getParent()) {
            View clickable = clickable(at);
            if (clickable != null) {
                clickable.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static View find(View view, String text) {
        // Depth-first; the first visible TextView whose text equals this one wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View clickable(View view) {
        // hasOnClickListeners is true only for a view given a click listener, not one merely
        // marked clickable.
        if (view.hasOnClickListeners()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The other user's phone, played here with the session of its login, while the app is logged in as user. */
    private Phone phoneOf(String other, String user) throws Exception {
        // Waits until the login screen for other finishes; the session id is read right after,
        // before standIn.logIn(user), so the Phone logs in with other's session.
        StandIn.waitFor(StandIn.tapLogin(other, "secret123")::isFinishing);
        String session = SPConfig.getMixinSessionId(app);
        standIn.logIn(user);
        return new Phone(session);
    }

    @Test
    public void aCallRingsTheCalleeAndHisRefusalReachesTheCaller() throws Exception {
        // alice's phone calls bruno, as whom the app is logged in; declining must reach alice as a
        // refused frame from bruno's id and leave a Call declined record in their chat.
        Phone alice = phoneOf("alice01", "bruno01");
        alice.send(new JSONObject().put("type", "call").put("room", "room-1").put("media", 1)
                .put("to", String.valueOf(standIn.account("bruno01").userID)));

        IncomingActivity incoming = started(IncomingActivity.class);
        assertEquals("alice01", texts(incoming).get(0));
        // performClick returns true only if a click listener ran, so the Hang up button must be
        // wired.
        assertTrue(button(incoming, "Hang up").performClick());

        JSONObject refused = alice.next();
        assertEquals("refused", refused.getString("type"));
        assertEquals(String.valueOf(standIn.account("bruno01").userID), refused.getString("from"));
        // The record may come in after the refused frame, so the test waits until the chat has one
        // before reading the newest.
        StandIn.waitFor(() -> !records("alice01").isEmpty());
        assertEquals("Call declined", records("alice01").get(0).getFilePath());
    }

    @Test
    public void theChatOffersCallsToVipUsersOnlyAndACallToAFriendAwayEndsUnanswered() throws Exception {
        standIn.logIn("alice01");
        List<String> unpaid = extendTitles(openChat("bruno01"));
        assertTrue(unpaid.contains("Camera"));
        assertFalse(unpaid.contains("Voice call"));

        // After makeVip, alice logs in again and the test waits for isLargeCacheEnabled to turn
        // true before opening the chat, which then offers Voice call.
        standIn.server.makeVip("alice01");
        standIn.logIn("alice01");
        StandIn.waitFor(app::isLargeCacheEnabled);
        MessageDetail chat = openChat("bruno01");
        assertTrue(extendTitles(chat).contains("Voice call"));
        // No Phone is connected for bruno in this test, so the call goes unanswered: the app
        // records No answer and toasts that bruno01 is not online.
        tapEntry(chat.findViewById(R.id.grid_message_extend), "Voice call");
        StandIn.waitFor(() -> !records("bruno01").isEmpty());
        assertEquals("No answer", records("bruno01").get(0).getFilePath());
        assertEquals("bruno01 is not online", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMeetingOfTwoPickedGroupMembersIsJoinedByOne() throws Exception {
        // alice is made VIP before the logins; phoneOf leaves bruno's session on the Phone and the
        // app logged in as alice.
        standIn.server.makeVip("alice01");
        Phone bruno = phoneOf("bruno01", "alice01");
        // the group, as the app keeps it once synced (group/getGroupUser): alice, bruno and carla
        FriendCircleUserList members = new FriendCircleUserList();
        for (String name : new String[]{"alice01", "bruno01", "carla01"}) {
            FriendCircleUser member = new FriendCircleUser();
            member.setUserId(standIn.account(name).userID);
            member.setFriendId(standIn.account(name).userID);
            member.setAccountName(name);
            member.setStatus(EnumType.GroupDeleteType.UNDELETE.code);
            members.getUsers().add(member);
        }
        // Stores the three members under group 7 for the current user, the same group id the
        // presenter below is given.
        GroupService.getInstance(app).saveGroupMembers(members, app.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, 7);

        // The picker gets its title and a presenter for an audio meeting in group 7 through the
        // intent's extras.
        SelectGroupMemberListActivity pick = Robolectric.buildActivity(SelectGroupMemberListActivity.class,
                new Intent(app, SelectGroupMemberListActivity.class).putExtra("TITLE", "Meeting")
                        .putExtra("PRESENTER", new SelectGroupMemberListSendVoipPresenterImpl(7, EnumType.MeetingType.AUDIO))).setup().get();
        RecyclerView list = pick.findViewById(R.id.rv_contactList);
        // The list fills after the screen is set up, so the test waits until it shows two rows.
        StandIn.waitFor(() -> list.getChildCount() == 2);
        // a member's row shows avatar, name and box on one line
        assertTrue(list.getChildAt(0).findViewById(R.id.tv_name).getWidth() > 0
                && list.getChildAt(0).getHeight() <= 60 * app.getResources().getDisplayMetrics().density);
        // the A-Z bar stands at the list's right, over its height
        View bar = pick.findViewById(R.id.sb_num_list);
        // Positions are in pixels after layout; the bar must begin at or right of the list's right
        // edge and be exactly as tall as the list.
        assertTrue(bar.getLeft() >= list.getRight() && bar.getHeight() == list.getHeight());
        // Submitting with nothing picked must still take the click, but only toast that a member
        // is required.
        assertTrue(pick.findViewById(R.id.btn_toolbar).performClick());
        assertEquals(app.getString(R.string.group_member_is_required), ShadowToast.getTextOfLatestToast());
        // Picking both rows and submitting then starts the outgoing call screen.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        pick.findViewById(R.id.btn_toolbar).performClick();
        Activity calling = started(OutgoingActivity.class);
        // The outgoing screen's second visible text lists the picked members and then the caller,
        // one per line.
        assertEquals("bruno01\ncarla01\nalice01", texts(calling).get(1));

        // bruno joins once the server has the room alice's phone opened
        JSONObject join = new JSONObject().put("type", "join").put("room", WebRTCManager.getInstance().getRoomId());
        // The room exists on the server only once the app's side has opened it, so bruno repeats
        // join until a joined frame answers; any other frames heard meanwhile are dropped.
        do bruno.send(join); while (!"joined".equals(bruno.next().getString("type")));
        // Accepting the room must make the app open the chat room screen and report that it is in
        // a call.
        bruno.send(new JSONObject().put("type", "accept").put("room", WebRTCManager.getInstance().getRoomId()));
        started(ChatRoomActivity.class);
        assertTrue(WebRTCManager.getInstance().isInCall());
    }

    @Test
    public void aMeetingInvitationRingsAMemberWhoJoins() throws Exception {
        Phone alice = phoneOf("alice01", "bruno01");
        alice.send(new JSONObject().put("type", "meeting").put("room", "room-2").put("group", "7").put("media", 1)
                .put("others", new JSONArray().put(standIn.account("bruno01").userID).put(standIn.account("carla01").userID)));

        // The invitation shows the invitation text, then the inviter and the invited members in
        // the order sent.
        IncomingActivity invited = started(IncomingActivity.class);
        assertEquals("Invites you to a meeting\nalice01\nbruno01\ncarla01", texts(invited).get(1));
        // Answering must send alice's phone an accepted frame from bruno's id.
        button(invited, "Answer").performClick();
        JSONObject accepted = alice.next();
        assertEquals("accepted", accepted.getString("type"));
        assertEquals(String.valueOf(standIn.account("bruno01").userID), accepted.getString("from"));
    }
}
