package com.dalsanor.webrtclib.ui;

import android.os.Bundle;

import com.dalsanor.webrtclib.WebRTCManager;

/**
 * A running meeting and its participants.
 */
public class ChatRoomActivity extends CallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateView.setText(names(WebRTCManager.getInstance().getOthers()));
    }
}
