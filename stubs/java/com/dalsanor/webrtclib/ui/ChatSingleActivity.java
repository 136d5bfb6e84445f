package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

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
