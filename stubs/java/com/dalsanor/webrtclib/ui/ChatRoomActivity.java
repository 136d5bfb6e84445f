package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import android.os.Bundle;

import com.dalsanor.webrtclib.WebRTCManager;

/**
 * A running meeting and its participants.
 */
public class ChatRoomActivity extends CallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("Meeting");
        stateView.setText(names(WebRTCManager.getInstance().getOthers()));
    }
}
