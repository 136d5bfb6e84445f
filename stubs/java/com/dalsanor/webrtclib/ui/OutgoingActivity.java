package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import android.app.Activity;
import android.os.Bundle;

import com.dalsanor.webrtclib.EnumMsg;
import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.bean.OtherInfo;

import java.util.ArrayList;

/**
 * Calling out: a one-to-one call to a user, or a meeting with the invited participants.
 */
public class OutgoingActivity extends CallActivity {

    public static void openActivity(Activity activity, EnumMsg.MediaType mediaType, String url,
                                    String sessionId, String userId) {
        WebRTCManager.getInstance().startCall(mediaType, null, userId, null);
        WebRTCManager.getInstance().dial(activity, url, sessionId, null);
        open(activity, OutgoingActivity.class);
    }

    /**
     * A meeting in room roomId of the group sponsor (its id); others lists the invited users and,
     * last, the caller.
     */
    public static void openActivity(Activity activity, EnumMsg.MediaType mediaType, String url,
                                    String sessionId, String userId, String roomId, String sponsor,
                                    ArrayList<OtherInfo> others) {
        WebRTCManager.getInstance().startCall(mediaType, roomId, userId, others);
        WebRTCManager.getInstance().dial(activity, url, sessionId, sponsor);
        open(activity, OutgoingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebRTCManager manager = WebRTCManager.getInstance();
        if (manager.getMediaType() != null && manager.getMediaType().isMeeting()) {
            titleView.setText("Meeting");
            stateView.setText(names(manager.getOthers()));
        } else {
            stateView.setText("Calling…");
        }
    }

    @Override
    public void onAnswered() {
        WebRTCManager manager = WebRTCManager.getInstance();
        open(this, manager.getMediaType().isMeeting() ? ChatRoomActivity.class : ChatSingleActivity.class);
        finish();
    }
}
