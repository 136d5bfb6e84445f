package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dalsanor.webrtclib.EnumMsg;
import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.bean.OtherInfo;

import java.util.ArrayList;

/**
 * A call or meeting invitation coming in: answer or hang up.
 */
public class IncomingActivity extends CallActivity {

    public static void openActivity(Context context, EnumMsg.MediaType mediaType, String fromId) {
        open(context, IncomingActivity.class);
    }

    /**
     * A meeting invitation from fromId; others are the participants.
     */
    public static void openActivity(Context context, EnumMsg.MediaType mediaType, String fromId, String otherId,
                                    ArrayList<OtherInfo> others, OtherInfo self) {
        open(context, IncomingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebRTCManager manager = WebRTCManager.getInstance();
        final boolean meeting = manager.getMediaType() != null && manager.getMediaType().isMeeting();
        stateView.setText(meeting ? "Invites you to a meeting\n" + names(manager.getOthers())
                : manager.getMediaType() == EnumMsg.MediaType.Audio ? "Voice call" : "Video call");
        addButton("Answer", Color.rgb(0x43, 0xA0, 0x47), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.answer();
                open(IncomingActivity.this, meeting ? ChatRoomActivity.class : ChatSingleActivity.class);
                finish();
            }
        });
    }
}
