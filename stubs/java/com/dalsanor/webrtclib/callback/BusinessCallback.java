package com.dalsanor.webrtclib.callback;

// Stand-in for the app's call module (WebRTC media and signalling can't be had here): no media, no signalling.

import com.dalsanor.webrtclib.bean.OtherInfo;

/**
 * What the call screens need from the app: who a user id is.
 */
public interface BusinessCallback {
    /** Name and avatar of the user, or null when unknown. */
    OtherInfo getUserInfo(String userId);
}
