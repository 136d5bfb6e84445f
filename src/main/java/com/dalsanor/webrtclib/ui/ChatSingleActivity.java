package com.dalsanor.webrtclib.ui;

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
