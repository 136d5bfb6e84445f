package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media and signalling can't be had here): no media, no signalling.

import android.os.Bundle;

/**
 * A running one-to-one call.
 */
public class ChatSingleActivity extends CallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateView.setText("In call");
    }
}
