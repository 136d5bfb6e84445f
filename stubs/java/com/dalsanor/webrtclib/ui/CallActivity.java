package com.dalsanor.webrtclib.ui;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsanor.webrtclib.WebRTCManager;
import com.dalsanor.webrtclib.WebrtcService;
import com.dalsanor.webrtclib.bean.OtherInfo;

/**
 * A call screen: who the call is with, what state it is in, and its buttons. Closing the screen
 * by its hang-up button ends the call.
 */
public abstract class CallActivity extends Activity {

    protected TextView titleView;
    protected TextView stateView;
    protected LinearLayout buttons;

    static void open(Context context, Class<? extends CallActivity> screen) {
        Intent intent = new Intent(context, screen);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        root.setPadding(32, 160, 32, 32);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(24);
        stateView = new TextView(this);
        stateView.setTextColor(Color.LTGRAY);
        stateView.setTextSize(16);
        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 240, 0, 0);
        root.addView(titleView);
        root.addView(stateView);
        root.addView(buttons);
        setContentView(root);

        WebRTCManager manager = WebRTCManager.getInstance();
        manager.setCallScreen(this);
        titleView.setText(manager.getUserName(manager.getPeerId()));
        addButton("Hang up", Color.rgb(0xE5, 0x39, 0x35), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
    }

    protected void addButton(String text, int color, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(24, 0, 24, 0);
        buttons.addView(button, params);
    }

    /** Names of the meeting's participants, one a line. */
    protected static String names(Iterable<OtherInfo> others) {
        StringBuilder text = new StringBuilder();
        for (OtherInfo info : others) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(info.getName() != null ? info.getName() : info.getId());
        }
        return text.toString();
    }

    /** The other side answered the call this screen placed. */
    public void onAnswered() {
    }

    /** A meeting's participants changed. */
    public void onOthersChanged() {
        stateView.setText(names(WebRTCManager.getInstance().getOthers()));
    }

    protected void hangUp() {
        WebRTCManager.getInstance().exitRoom();
        WebrtcService.stopNotification(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }
}
