/*
 * Posts a new-message notification only while the app is in the background. notifyMessage picks a
 * launch target from the chat type and the user's permission and VIP checks, then builds a
 * PendingIntent for AppStartActivity. showNotification then creates the channel and the
 * notification and updates the launcher badge. The static manager, last notification, throttle
 * time and channel id live in shared static fields, and createChannel depends on showNotification
 * having set the manager first.
 */
package com.dortarex.mixin.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.AppStartActivity;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationUtil {
    /**
     * Assigned on each showNotification call; createChannel reads it, so it must be set before
     * createChannel runs.
     */
    private static NotificationManager notificationManager;
    /**
     * Keeps the last built notification, which the next call passes to setMessageCount before
     * building a new one.
     */
    private static Notification notification;
    /**
     * Wall-clock time in ms of the last notification shown, used for the 1.5 s throttle.
     */
    private static long lastNotifyTime = 0;
    /**
     * Replaced by the package name in notifyMessage whenever that name is non-empty.
     */
    private static String channelId = "channel_2";

    private static void showNotification(Context context, String ticker, String contentTitle, String text,
                                         boolean autoCancel, boolean ongoing, int defaults,
                                         int notificationID, PendingIntent pendingIntent) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //设置角标
        NotificationUtil.setMessageCount(notification, UIConfig.zeroPadding);
        // Calls within 1500 ms of the last shown notification are dropped: with the last one at
        // 10000 ms, a call at 11200 ms gives 1200 and nothing is posted.
        if ((System.currentTimeMillis() - lastNotifyTime) > 1500) {
            lastNotifyTime = System.currentTimeMillis();
            //创建渠道
            createChannel();
            // The builder uses the same channelId that createChannel just registered on API 26 and
            // above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            //设置打开该通知，该通知自动消失
            builder.setContentTitle(contentTitle).setTicker(ticker).
                    setContentText(text).setWhen(
                    System.currentTimeMillis()).setAutoCancel(autoCancel).
                    setOngoing(ongoing).setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setDefaults(defaults);
            // API 21 and above get a separate small-icon drawable.
            if (Build.VERSION.SDK_INT >= 21) {
                //设置小图标
                builder.setSmallIcon(R.drawable.notification_icon_v21);
            } else {
                builder.setSmallIcon(R.drawable.notification_icon);
            }
            //设置大图标
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            builder.setLargeIcon(bitmap);
            // Stored in the static field so the next call's setMessageCount acts on it.
            notification = builder.build();
            //更新本地App的未读数量
            UIHelper.setBadgeCount(context, UIConfig.zeroPadding + 1);
            // Reposting with an ID already shown replaces that notification.
            notificationManager.notify(notificationID, notification);
        }
    }

    /**
     * Runs only on Xiaomi devices and sets the count through reflection on the notification's
     * extraNotification object; any reflection failure is logged and skipped.
     */
    private static void setMessageCount(Notification notification, int count) {
        boolean isXiaomi = AppContext.isXiaomiDevice();
        if (isXiaomi) {
            try {
                Field f = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = f.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, count);
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }


    /**
     * @param context
     * @param notificationID 通知ID
     * @param contentTitle   内容标题
     * @param ticker         通知内容显示
     * @param chatType
     */
    public static void notifyMessage(Context context, int notificationID,
                                     String contentTitle, String ticker, long chatId,
                                     String markName, int chatType, Class<?> cls) {
        // The channel id follows the package name when one is available, otherwise it stays
        // "channel_2".
        AppContext appContext = AppContext.getInstance();
        if (!TextUtils.isEmpty(appContext.getPackageName())) {
            channelId = appContext.getPackageName();
        }
        // Nothing is posted while an activity is resumed.
        if (AbstractActivityLifecycleCallback.isAppResumed()) { // 判断是否在前台
            return;
        }
        // 跳转
        Intent intent = new Intent();
        // Chat types other than 1 and 2 skip both checks and keep true.
        boolean checkPermission = true;
        if (chatType == 1) { // 单人
            checkPermission = MessageService.getInstance(AppContext.getInstance())
                    .checkPassword(appContext.getUserId(), chatId);
        } else if (chatType == 2) { // 群
            // A group passes only when push is enabled and the permission check also holds.
            checkPermission = GroupService.getInstance(appContext).isPushEnabled(appContext.getUserId(), chatId);
            if (checkPermission) {
                checkPermission = GroupService.getInstance(appContext).hasPermission(appContext.getUserId(), chatId);
            }
        }
        boolean isVip = PersonalService.getInstance(AppContext.getInstance()).isVip(appContext.getUserId());
        // 判断点击通知栏后跳转的界面
        intent.setClass(context, AppStartActivity.class);
        // Launch codes by chatType: 1 gives 2, 2 gives 3, 3 gives 4, 4 gives 1 and 5 gives 5; any
        // other type adds no launch extra.
        if (chatType == 1) {
            intent.putExtra("launch", 2);
            intent.putExtra("friendId", chatId);
            intent.putExtra("markName", markName);
            intent.putExtra("chatId", Chat.buildKey(appContext.getUserId(), chatId));
        } else if (chatType == 2) {
            intent.putExtra("launch", 3);
            intent.putExtra("groupId", chatId);
            intent.putExtra("groupName", markName);
        } else if (chatType == 3) {
            intent.putExtra("launch", 4);
        } else if (chatType == 4) {
            intent.putExtra("launch", 1);
        } else if (chatType == 5) {
            intent.putExtra("launch", 5);
        }
        // Overrides the earlier code: a VIP user in chat type 2 gets launch 1 while the group
        // extras stay on the intent.
        if (!checkPermission || isVip) {
            intent.putExtra("launch", 1);
        }
        // The notification is built only when checkPermission is true.
        if (checkPermission) {
            intent.putExtra("entryType", EnumType.EntryMessageType.FROM_NOTIFICATION.code);
            // 在新任务中打开，并清除目标界面之上的界面
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // notificationID serves as the request code, and FLAG_UPDATE_CURRENT replaces the
            // extras of a matching pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The ticker is title and text joined; the fixed ID 2 makes each new message replace
            // the previous one on screen.
            showNotification(context, contentTitle + ticker, contentTitle, ticker, true, false,
                    Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, 2, pendingIntent);
        }
    }

    //通知渠道
    public static void createChannel() {
        // On API 26 and above, deletes any channel with this id and then creates it with high
        // importance, vibration, lights, badge and public lock-screen visibility.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "消息通知", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.deleteNotificationChannel(channelId);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
