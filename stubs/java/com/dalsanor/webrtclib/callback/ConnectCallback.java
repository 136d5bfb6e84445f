package com.dalsanor.webrtclib.callback;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

/**
 * Outcome of joining a call's room.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFailed(String why);
}
