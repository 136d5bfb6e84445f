/*
 * Gives screens static entry points for calls, each forwarding to WebrtcUtil. Two of them set up
 * its manager, one places an outgoing audio or video call to a user id, and one ends a call.
 */
package com.dortarex.mixin.voip;

import android.app.Activity;
import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.webrtc.WebrtcUtil;

/**
 * Voice and video calls from the chat and contact screens, placed through WebrtcUtil once the
 * call key has been sent (voip/sendMasterKey).
 */
public class VoipUtil {

    /** After login: the call manager learns the user and how to name contacts. */
    public static void initVoip(AppContext appContext) {
        WebrtcUtil.initManager();
    }

    /** A chat screen that can place calls opens. */
    public static void initVoipActivity(Activity activity) {
        WebrtcUtil.initManager();
    }

    public static void startCall(Activity activity, String userId, boolean isVideo) {
        // isVideo set to false places an audio-only call.
        WebrtcUtil.startOutgoingCall(activity, userId, isVideo);
    }

    /** Logout or a forced sign-out: any call ends. */
    public static void stopVoip(Context context) {
        WebrtcUtil.endCall(AppContext.getInstance());
    }
}
