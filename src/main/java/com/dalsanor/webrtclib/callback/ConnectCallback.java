package com.dalsanor.webrtclib.callback;

/**
 * Outcome of joining a call's room.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFailed(String why);
}
