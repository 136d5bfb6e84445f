package com.dalsanor.webrtclib;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalsanor.webrtclib.ui.ChatRoomActivity;
import com.dalsanor.webrtclib.ui.ChatSingleActivity;
import com.dalsanor.webrtclib.ui.IncomingActivity;

/**
 * The ongoing notification of a call; tapping it returns to the call screen.
 */
public class WebrtcService {

    private static final String CHANNEL_ID = "webrtc_call";
    private static int notificationId = -1;

    public static void startNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        WebRTCManager webRTCManager = WebRTCManager.getInstance();
        Class<?> screen = IncomingActivity.class;
        if (webRTCManager.isInCall()) {
            EnumMsg.MediaType mediaType = webRTCManager.getMediaType();
            screen = mediaType != null && mediaType.isMeeting() ? ChatRoomActivity.class : ChatSingleActivity.class;
        }
        Intent intent = new Intent(context, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(webRTCManager.getUserName(webRTCManager.getPeerId()))
                .setContentText(webRTCManager.isInCall() ? "In call" : "Incoming call")
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
        notificationId = id;
    }

    public static void stopNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && notificationId != -1) {
            manager.cancel(notificationId);
        }
        notificationId = -1;
    }
}
