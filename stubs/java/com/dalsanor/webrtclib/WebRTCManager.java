package com.dalsanor.webrtclib;

// Stand-in for the app's call module (WebRTC media can't be had here): no media; the signalling
// is a WebSocket to the url the app names, JSON frames of this stand-in's own.

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalsanor.webrtclib.bean.OtherInfo;
import com.dalsanor.webrtclib.callback.BusinessCallback;
import com.dalsanor.webrtclib.callback.ConnectCallback;
import com.dalsanor.webrtclib.ui.CallActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps the state of the one call there can be at a time: who takes part, its media and room,
 * whether it is being set up or running, and the screen showing it. The signalling server is told
 * of each step (call, meeting, join, accept, refuse, hangup) and tells the other side's manager;
 * when a one-to-one call ends the app is handed its record.
 */
public class WebRTCManager {

    private static WebRTCManager instance;
    private static final OkHttpClient client = new OkHttpClient();

    private BusinessCallback businessCallback;
    private String fromId;
    private final Handler main = new Handler(Looper.getMainLooper());

    private EnumMsg.MediaType mediaType;
    private String roomId;
    private String peerId;
    private ArrayList<OtherInfo> others = new ArrayList<>();
    private boolean outgoing;
    private long answeredAt;

    /** A call is being set up: ringing or calling out. */
    private boolean callState;
    /** A call is running. */
    private boolean inCall;

    private WebSocket socket;
    private ConnectCallback joined;
    private Ringtone ringtone;
    /** The app's context, once a call rings or is placed: for its toasts and its notification. */
    private Context context;
    private WeakReference<Activity> callScreen;

    private WebRTCManager() {
    }

    public static synchronized WebRTCManager getInstance() {
        if (instance == null) {
            instance = new WebRTCManager();
        }
        return instance;
    }

    public void setBusinessCallback(BusinessCallback businessCallback) {
        this.businessCallback = businessCallback;
    }

    /** The id of the user of this app, who places or takes the calls. */
    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isInCallState() {
        return callState;
    }

    /**
     * Joins the room of an incoming one-to-one call from fromId.
     */
    public void connectSocket(String url, String fromId, String sessionId, EnumMsg.MediaType mediaType,
                              String roomId, ConnectCallback callback) {
        connectSocket(url, fromId, null, null, sessionId, mediaType, EnumMsg.Direction.Incoming, roomId,
                null, callback);
    }

    /**
     * Joins a call's room; fromId is the user who calls. Refused while another call is set up or
     * running; the callback hears when the server has the user in the room.
     */
    public void connectSocket(String url, String fromId, String otherId, ArrayList<OtherInfo> others,
                              String sessionId, EnumMsg.MediaType mediaType, EnumMsg.Direction direction,
                              String roomId, String groupId, ConnectCallback callback) {
        if (callState || inCall) {
            callback.onFailed("busy");
            return;
        }
        startCall(mediaType, roomId, fromId, others);
        outgoing = false;
        joined = callback;
        signal(url, sessionId, frame("join"));
    }

    /** Records a call being set up. */
    public void startCall(EnumMsg.MediaType mediaType, String roomId, String peerId, ArrayList<OtherInfo> others) {
        this.mediaType = mediaType;
        this.roomId = roomId;
        this.peerId = peerId;
        this.others = others != null ? others : new ArrayList<OtherInfo>();
        callState = true;
        inCall = false;
    }

    /**
     * Calls out: to peerId, or (a meeting) to the others but the caller, listed last, in group
     * groupId. The server rings them.
     */
    public void dial(Context context, String url, String sessionId, String groupId) {
        this.context = context.getApplicationContext();
        outgoing = true;
        if (roomId == null) {
            roomId = UUID.randomUUID().toString();
        }
        JSONObject call = frame(mediaType.isMeeting() ? "meeting" : "call");
        try {
            call.put("media", mediaType == EnumMsg.MediaType.Audio || mediaType == EnumMsg.MediaType.Meeting_AUDIO
                    ? EnumMsg.MediaType.Audio.value : EnumMsg.MediaType.Video.value);
            if (mediaType.isMeeting()) {
                JSONArray invited = new JSONArray();
                for (OtherInfo info : others) {
                    if (!info.getId().equals(fromId)) {
                        invited.put(info.getId());
                    }
                }
                call.put("group", groupId).put("others", invited);
            } else {
                call.put("to", peerId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        signal(url, sessionId, call);
    }

    /** The call was answered: it runs from now on. */
    public void answer() {
        stopRinging();
        callState = false;
        inCall = true;
        answeredAt = System.currentTimeMillis();
        send(frame("accept"));
    }

    public EnumMsg.MediaType getMediaType() {
        return mediaType;
    }

    public String getRoomId() {
        return roomId;
    }

    /** The user on the other side: the caller of an incoming call, the callee of an outgoing one. */
    public String getPeerId() {
        return peerId;
    }

    public ArrayList<OtherInfo> getOthers() {
        return others;
    }

    /** Name of a user for the call screens: from the app when it knows the user, else the id. */
    public String getUserName(String userId) {
        OtherInfo info = businessCallback != null ? businessCallback.getUserInfo(userId) : null;
        return info != null && info.getName() != null ? info.getName() : String.valueOf(userId);
    }

    /** Plays the ringtone until the call is answered or ends. */
    public void startRinging(Context context) {
        stopRinging();
        this.context = context.getApplicationContext();
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public void showFailedMsg(Context context, String why) {
        Toast.makeText(context.getApplicationContext(), why, Toast.LENGTH_SHORT).show();
    }

    /** The screen that shows the current call; exitRoom closes it. */
    public void setCallScreen(Activity activity) {
        callScreen = new WeakReference<>(activity);
    }

    /**
     * Ends the call on this side: the other side hears a refusal (an incoming call not answered) or
     * a hang-up, the ringing stops, the state is cleared and the call screen closes.
     */
    public void exitRoom() {
        if (roomId != null) {
            send(frame(!outgoing && !inCall ? "refuse" : "hangup"));
        }
        end(!outgoing && !inCall ? EnumMsg.CallEnd.DECLINED : EnumMsg.CallEnd.CANCELLED);
    }

    /** Clears the call; a one-to-one call that was set up or running leaves its record with the app. */
    private void end(EnumMsg.CallEnd how) {
        if (roomId != null && mediaType != null && !mediaType.isMeeting() && businessCallback != null) {
            long seconds = inCall ? (System.currentTimeMillis() - answeredAt) / 1000 : 0;
            businessCallback.onCallEnded(peerId, mediaType, outgoing, inCall ? EnumMsg.CallEnd.ANSWERED : how, seconds);
        }
        stopRinging();
        if (context != null) {
            WebrtcService.stopNotification(context);
            context = null;
        }
        callState = false;
        inCall = false;
        roomId = null;
        peerId = null;
        others = new ArrayList<>();
        joined = null;
        if (socket != null) {
            socket.close(1000, null);
            socket = null;
        }
        Activity activity = callScreen != null ? callScreen.get() : null;
        callScreen = null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private JSONObject frame(String type) {
        try {
            return new JSONObject().put("type", type).put("room", roomId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject frame) {
        if (socket != null) {
            socket.send(frame.toString());
        }
    }

    /** Opens the signalling connection, logs in with the app's session and sends the first frame. */
    private void signal(String url, final String sessionId, final JSONObject first) {
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                try {
                    webSocket.send(new JSONObject().put("type", "login").put("session", sessionId).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                webSocket.send(first.toString());
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webSocket == socket) {
                            received(text);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, Response response) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webSocket == socket) {
                            failed(String.valueOf(t.getMessage()));
                        }
                    }
                });
            }
        });
    }

    private void failed(String why) {
        ConnectCallback callback = joined;
        end(EnumMsg.CallEnd.UNREACHABLE);
        if (callback != null) {
            callback.onFailed(why);
        }
    }

    /** A frame from the server, on the main thread. */
    private void received(String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        String type = frame.optString("type");
        String from = frame.optString("from");
        Activity screen = callScreen != null ? callScreen.get() : null;
        if ("joined".equals(type) && joined != null) {
            ConnectCallback callback = joined;
            joined = null;
            callback.onSuccess();
        } else if ("accepted".equals(type) && outgoing) {
            if (callState) {
                callState = false;
                inCall = true;
                answeredAt = System.currentTimeMillis();
                if (screen instanceof CallActivity) {
                    ((CallActivity) screen).onAnswered();
                }
            }
        } else if ("refused".equals(type) || "hangup".equals(type)) {
            if (mediaType != null && mediaType.isMeeting() && leave(from)) {
                if (screen instanceof CallActivity) {
                    ((CallActivity) screen).onOthersChanged();
                }
            } else {
                end("refused".equals(type) ? EnumMsg.CallEnd.DECLINED : EnumMsg.CallEnd.CANCELLED);
            }
        } else if ("offline".equals(type) || "busy".equals(type) || "error".equals(type)) {
            if (context != null) {
                showFailedMsg(context, frame.optString("reason", type));
            }
            failed(frame.optString("reason", type));
        }
    }

    /** A meeting's participant left; true while someone besides this user is still in it. */
    private boolean leave(String userId) {
        int remaining = 0;
        for (Iterator<OtherInfo> it = others.iterator(); it.hasNext(); ) {
            OtherInfo info = it.next();
            if (info.getId().equals(userId)) {
                it.remove();
            } else if (!info.getId().equals(fromId)) {
                remaining++;
            }
        }
        return remaining > 0;
    }
}
