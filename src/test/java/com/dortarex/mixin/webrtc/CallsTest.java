package com.dortarex.mixin.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.ui.ChatRoomActivity;
import com.dalsanor.webrtclib.ui.IncomingActivity;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.config.SPConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 54 and 55 against the server stand-in: the app on one side of a call, and the other side's
 * phone played here as the call module speaks to the stand-in's signalling.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;

    @Before
    public void friends() throws Exception {
        app = StandIn.launchedAfresh();
        for (String name : new String[]{"alice01", "bruno01", "carla01"}) StandIn.register(standIn.server, name, "secret123");
        standIn.befriend("alice01", "bruno01");
        standIn.befriend("alice01", "carla01");
    }

    /** The other side's phone: the signalling as the call module speaks it, logged in with the user's session. */
    private class Phone extends WebSocketListener {
        final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Phone(String session) throws Exception {
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://" + standIn.server.webrtcHost()).build(), this);
            send(new JSONObject().put("type", "login").put("session", session));
        }

        void send(JSONObject frame) {
            socket.send(frame.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                heard.add(new JSONObject(text));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject next() throws Exception {
            JSONObject frame = heard.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing heard", frame);
            return frame;
        }
    }

    /** The activity the app started last, created. */
    private static <T extends Activity> T started(Class<T> type) throws Exception {
        StandIn.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static View button(Activity screen, String text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.contentEquals(((TextView) buttons.getChildAt(i)).getText())) return buttons.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    private MessageBean lastRecord(String with) {
        long friendId = standIn.account(with).userID;
        return MessageService.getInstance(app).loadMessagesPage(null, app.getUserId(), friendId,
                Chat.buildKey(app.getUserId(), friendId), false, false).getOtherMessages().get(0);
    }

    @Test
    public void aCallRingsTheCalleeAndHisRefusalReachesTheCaller() throws Exception {
        standIn.logIn("alice01");
        String aliceSession = SPConfig.getMixinSessionId(app);
        standIn.logIn("bruno01");
        Phone alice = new Phone(aliceSession);
        alice.send(new JSONObject().put("type", "call").put("room", "room-1").put("media", 1)
                .put("to", String.valueOf(standIn.account("bruno01").userID)));

        IncomingActivity incoming = started(IncomingActivity.class);
        assertEquals("alice01", ((TextView) ((ViewGroup) ((ViewGroup) incoming.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString());
        assertTrue(button(incoming, "Hang up").performClick());

        JSONObject refused = alice.next();
        assertEquals("refused", refused.getString("type"));
        assertEquals(String.valueOf(standIn.account("bruno01").userID), refused.getString("from"));
        StandIn.waitFor(() -> !MessageService.getInstance(app).loadMessagesPage(null, app.getUserId(), standIn.account("alice01").userID,
                Chat.buildKey(app.getUserId(), standIn.account("alice01").userID), false, false).getOtherMessages().isEmpty());
        assertEquals("Call declined", lastRecord("alice01").getFilePath());
    }
}
