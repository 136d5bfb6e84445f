package com.dalsanor.webrtclib.callback;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import com.dalsanor.webrtclib.EnumMsg;
import com.dalsanor.webrtclib.bean.OtherInfo;

/**
 * What the call screens need from the app: who a user id is, and where a call's record goes.
 */
public interface BusinessCallback {
    /** Name and avatar of the user, or null when unknown. */
    OtherInfo getUserInfo(String userId);

    /** A one-to-one call with peerId ended (outgoing: this user called); seconds talked when answered. */
    void onCallEnded(String peerId, EnumMsg.MediaType mediaType, boolean outgoing, EnumMsg.CallEnd end, long seconds);
}
