package com.dalsanor.webrtclib.callback;

import com.dalsanor.webrtclib.bean.OtherInfo;

/**
 * What the call screens need from the app: who a user id is.
 */
public interface BusinessCallback {
    /** Name and avatar of the user, or null when unknown. */
    OtherInfo getUserInfo(String userId);
}
