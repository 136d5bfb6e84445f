package com.dalsanor.webrtclib;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.widget.Toast;

import com.dalsanor.webrtclib.bean.OtherInfo;
import com.dalsanor.webrtclib.callback.BusinessCallback;
import com.dalsanor.webrtclib.callback.ConnectCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the state of the one call there can be at a time: who takes part, its media and room,
 * whether it is being set up or running, and the screen showing it. This stand-in carries no
 * media and has no signalling connection: joining a room only records the call.
 */
public class WebRTCManager {

    private static WebRTCManager instance;

    private BusinessCallback businessCallback;
    private String fromId;

    private EnumMsg.MediaType mediaType;
    private String roomId;
    private String peerId;
    private ArrayList<OtherInfo> others = new ArrayList<>();

    /** A call is being set up: ringing or calling out. */
    private boolean callState;
    /** A call is running. */
    private boolean inCall;

    private Ringtone ringtone;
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
     * running.
     */
    public void connectSocket(String url, String fromId, String otherId, ArrayList<OtherInfo> others,
                              String sessionId, EnumMsg.MediaType mediaType, EnumMsg.Direction direction,
                              String roomId, String groupId, ConnectCallback callback) {
        if (callState || inCall) {
            callback.onFailed("busy");
            return;
        }
        startCall(mediaType, roomId, fromId, others);
        callback.onSuccess();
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

    /** The call was answered: it runs from now on. */
    public void answer() {
        stopRinging();
        callState = false;
        inCall = true;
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
     * Ends the call: the ringing stops, the state is cleared and the call screen closes.
     */
    public void exitRoom() {
        stopRinging();
        callState = false;
        inCall = false;
        roomId = null;
        peerId = null;
        others = new ArrayList<>();
        Activity activity = callScreen != null ? callScreen.get() : null;
        callScreen = null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
