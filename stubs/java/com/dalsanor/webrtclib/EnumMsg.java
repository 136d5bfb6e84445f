package com.dalsanor.webrtclib;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

/**
 * Kinds of calls and their direction.
 */
public class EnumMsg {

    /** The media of a call; value is the number used for it in call messages. */
    public enum MediaType {
        Video(0),
        Audio(1),
        Meeting_VIDEO(2),
        Meeting_AUDIO(3);

        public final int value;

        MediaType(int value) {
            this.value = value;
        }

        public boolean isMeeting() {
            return this == Meeting_VIDEO || this == Meeting_AUDIO;
        }
    }

    public enum Direction {
        Incoming
    }

    /** How a one-to-one call ended: talked, called off before an answer, declined, or never reached. */
    public enum CallEnd {
        ANSWERED,
        CANCELLED,
        DECLINED,
        UNREACHABLE
    }
}
