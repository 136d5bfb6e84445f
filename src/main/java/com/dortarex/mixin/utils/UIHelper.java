/*
 * Static helpers that tell screens to refresh by broadcasting, save, update or delete chat
 * messages, and handle notifications, the clipboard, the dialer and SMS. Global broadcasts go
 * through send, which pins each intent to this app's package. A few detail pages listen through
 * sendLocal instead, so every action has to go out on the same channel its receiver registered on.
 * Message changes run on ThreadPoolManager's shared pool and finish with a chat-list refresh, so
 * the list reloads only after the write. The only shared mutable state is the volatile sending
 * flag.
 */
package com.dortarex.mixin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.AppManager;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.longconn.bean.PersonMsgRead;
import com.dortarex.mixin.new_tpn.TpnClientServices;
import com.dortarex.mixin.otherpush.NotificationPushActivity;
import com.dortarex.mixin.service.PollingUtils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 界面刷新的广播、消息通知、剪贴板、电话短信等界面相关的帮助方法。
 * 广播的 action 和附加数据与接收它的界面一一对应(见 UIConfig)。
 */
public class UIHelper {

    /**
     * The log tag for LogUtil.logError in notifyNewMessage, startOutside and handleCrashReport.
     */
    private static final String TAG = "UIHelper";

    /** NotificationUtil 发出的消息通知都用这个 id */
    private static final int MESSAGE_NOTIFICATION_ID = 2;

    /** 正在发送消息(由发送队列置位) */
    private static volatile boolean sending;

    // region 广播

    /** 全局广播, 只发给本应用 */
    private static void send(Context context, Intent intent) {
        // Setting the package makes the broadcast explicit to this app. Receivers in other apps
        // never get it, and manifest-declared receivers here still get it on Android versions that
        // restrict implicit broadcasts.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Shortcut for an action that carries no extras.
     */
    private static void send(Context context, String action) {
        send(context, new Intent(action));
    }

    /** 应用内本地广播(LocalBroadcastManager 注册的界面) */
    private static void sendLocal(Context context, Intent intent) {
        // Only receivers registered with LocalBroadcastManager in this process get this. A
        // receiver registered through Context.registerReceiver would miss it, and the reverse also
        // holds for send.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 刷新会话列表和未读数(会话页 chatListRefreshAction, 聊天页 resetMessageTabAction)
     */
    public static void refreshChatList(Context context) {
        // Sends two separate broadcasts, so the session list and the message tab each reload on
        // their own.
        send(context, UIConfig.chatListRefreshAction);
        send(context, UIConfig.resetMessageTabAction);
    }

    /**
     * 通讯录重新从本地读取联系人
     */
    public static void refreshContactList(Context context) {
        send(context, UIConfig.resetContactListAction);
    }

    /**
     * 好友请求被同意: 通讯录同步联系人并刷新通知数
     */
    public static void notifyFriendAgreed(Context context, UserBean user) {
        Intent intent = new Intent(UIConfig.resetContactAction);
        // A null user still sends the broadcast, just without the userId extra, so receivers must
        // handle a missing id.
        if (user != null) {
            intent.putExtra("userId", user.getUserId());
        }
        send(context, intent);
    }

    /**
     * 新的好友通知: 通讯录刷新通知数, 新通知页重新加载
     */
    public static void refreshNewFriendNotice(Context context) {
        // the contact list adds its group notices to "count", the friend requests still waiting
        Intent intent = new Intent(UIConfig.resetContactNewInviteAction);
        // The count is queried once, when this method runs, so receivers get a snapshot rather
        // than a live value. It always uses the AppContext singleton, whatever context is passed.
        intent.putExtra("count", BusinessService.getInstance(AppContext.getInstance())
                .countNewFriends(AppContext.getInstance().getUserId(), "0"));
        send(context, intent);
    }

    /**
     * 群通知数变化
     */
    public static void refreshGroupNotifies(Context context, int count) {
        Intent intent = new Intent(UIConfig.groupNoticeCountRefreshAction);
        // Receivers must read the count with getIntExtra under the exact key "groupNoticeCnt".
        intent.putExtra("groupNoticeCnt", count);
        send(context, intent);
    }

    /**
     * 好友通知和群通知都刷新
     */
    public static void refreshNotices(Context context) {
        // The friend-notice broadcast, with its queried count, goes out first. The group broadcast
        // follows with a count of 0.
        refreshNewFriendNotice(context);
        refreshGroupNotifies(context, 0);
    }

    /**
     * 通讯录重新统计全部通知数
     */
    public static void refreshNotifyCount(Context context) {
        send(context, UIConfig.allNoticeRefreshAction);
    }

    /**
     * 系统公告页重新加载
     */
    public static void refreshSystemNotice(Context context) {
        // Goes over the local channel, so the notice page must have registered with
        // LocalBroadcastManager.
        sendLocal(context, new Intent("action_new_notify"));
    }

    /**
     * 单聊页重新加载消息; hasMe 为 true 时滚到自己发的消息
     */
    public static void refreshPersonChatPage(Context context, boolean hasMe) {
        Intent intent = new Intent(UIConfig.messageDetailsRefreshAction);
        // Stored as a boolean extra. Receivers that read it with a default of false treat a
        // missing value like the overload below.
        intent.putExtra("hasMe", hasMe);
        send(context, intent);
    }

    public static void refreshPersonChatPage(Context context) {
        // Same as passing hasMe = false: reload without scrolling to the user's own message.
        refreshPersonChatPage(context, false);
    }

    /**
     * 群聊页重新加载消息
     */
    public static void refreshGroupChatPage(Context context, boolean hasMe) {
        Intent intent = new Intent(UIConfig.groupMessageRefreshAction);
        intent.putExtra("hasMe", hasMe);
        send(context, intent);
    }

    public static void refreshGroupChatPage(Context context) {
        refreshGroupChatPage(context, false);
    }

    /**
     * 群详情页刷新群信息; isNet 为 false 时只读本地
     */
    public static void refreshGroupInfoPage(Context context, boolean isNet) {
        // Sent locally with the isNet flag. The group detail page decides from it whether to fetch
        // from the network.
        Intent intent = new Intent("action_group_detail_group_info");
        intent.putExtra("isNet", isNet);
        sendLocal(context, intent);
    }

    /**
     * 群详情页刷新成员; isNet 为 false 时只读本地
     */
    public static void refreshGroupMembers(Context context, boolean isNet) {
        // Same local channel and isNet convention as refreshGroupInfoPage, but a different action,
        // so the info and the members reload independently.
        Intent intent = new Intent("action_group_detail_member");
        intent.putExtra("isNet", isNet);
        sendLocal(context, intent);
    }

    /**
     * 群的增减或设置变化: 会话列表和通讯录都刷新
     */
    public static void refreshGroupList(Context context) {
        // Sends three broadcasts in total, since refreshChatList sends two of them.
        refreshChatList(context);
        refreshContactList(context);
    }

    /**
     * 群成员备注变化, 群聊页里该成员的名字随之改变
     */
    public static void notifyMemberMarkChanged(Context context, long userId, String mark) {
        Intent intent = new Intent(UIConfig.groupMessagePropertyRefreshAction);
        // userId is a long extra, so receivers must use getLongExtra; getIntExtra would return the
        // default.
        intent.putExtra("userId", userId);
        intent.putExtra("mark", mark);
        send(context, intent);
    }

    /**
     * 群公告消息被撤回, 群聊页移除该消息
     */
    public static void notifyMessageRevoked(Context context, String messageId) {
        Intent intent = new Intent(UIConfig.afficheDeleteAction);
        intent.putExtra("messageId", messageId);
        send(context, intent);
    }

    public static void onGroupDeleted(Context context, long groupId) {
        // Delete, kick and quit differ only in the action; each carries the group id in the same
        // way.
        sendGroupAction(context, UIConfig.groupDeleteAction, groupId);
    }

    public static void onKickedFromGroup(Context context, long groupId) {
        sendGroupAction(context, UIConfig.groupKickAction, groupId);
    }

    public static void onQuitGroup(Context context, long groupId) {
        sendGroupAction(context, UIConfig.groupQuitAction, groupId);
    }

    private static void sendGroupAction(Context context, String action, long groupId) {
        Intent intent = new Intent(action);
        // The key is "groupID" with a capital ID. A receiver reading "groupId" would get its
        // default value.
        intent.putExtra("groupID", groupId);
        send(context, intent);
    }

    /**
     * 单聊消息的发送/阅读状态变化
     */
    public static void broadcastMessageStatus(Context context, String messageId, String sendStatus, long destroyTime) {
        Intent intent = new Intent(UIConfig.resetMessageDetailsSendStatusAction);
        intent.putExtra("messageId", messageId);
        intent.putExtra("sendStatus", sendStatus);
        // destroyTime is a long extra, sent alongside the messageId and sendStatus strings.
        intent.putExtra("destroyTime", destroyTime);
        send(context, intent);
    }

    /**
     * 单聊消息被撤回(type 为 ABOTRMESSAGE 的 code)
     */
    public static void broadcastAbort(Context context, int type, String messageId) {
        Intent intent = new Intent(UIConfig.messageDetailAbortRefreshAction);
        intent.putExtra("messageId", messageId);
        // type is an int extra. Single-chat and group revokes use the same keys but different
        // actions.
        intent.putExtra("type", type);
        send(context, intent);
    }

    /**
     * 群聊消息被撤回
     */
    public static void broadcastGroupAbort(Context context, int type, String messageId) {
        Intent intent = new Intent(UIConfig.groupersDetailAbortRefreshAction);
        intent.putExtra("messageId", messageId);
        intent.putExtra("type", type);
        send(context, intent);
    }

    /**
     * 与好友的会话被删除: 会话列表和通讯录刷新
     */
    public static void broadcastDelete(Context context, Map<String, String> extras, int deleteType) {
        // Sends the same three broadcasts as refreshGroupList.
        refreshChatList(context);
        refreshContactList(context);
    }

    /**
     * 积分变化, 积分页刷新
     */
    public static void notifyIntegralChanged(Context context) {
        sendLocal(context, new Intent("action_integral_point"));
    }

    /**
     * 个人信息变化
     */
    public static void notifyUserInfoChanged(Context context) {
        send(context, UIConfig.refreshMyInfoAction);
    }

    /**
     * 表情包已安装(AppContext.facesPackages 已更新)
     */
    public static void notifyFacePackageChanged(Context context, long packageId, FacesPackageBean bean) {
        Intent intent = new Intent(UIConfig.messageFacesPackageAddRefreshAction);
        // packageId is a long extra, and it is the only value this intent carries.
        intent.putExtra("packageId", packageId);
        send(context, intent);
    }

    /**
     * 表情包已删除
     */
    public static void notifyFacePackageDeleted(Context context, long packageId) {
        Intent intent = new Intent(UIConfig.messageFacesPackageDelRefreshAction);
        intent.putExtra("packageId", packageId);
        send(context, intent);
    }

    /**
     * 云盘文件下载完成
     */
    public static void notifyCloudFileChanged(Context context) {
        send(context, UIConfig.cloudDownloadCompleteAction);
    }

    /**
     * 云盘下载任务被删除, 列表清掉该文件的进度
     */
    public static void notifyCloudFileDeleted(Context context, long fileId) {
        Intent intent = new Intent(UIConfig.cloudDownloadDeleteAction);
        intent.putExtra("fileId", fileId);
        send(context, intent);
    }

    /**
     * 云盘上传结束; result 为 1 时云盘页提示失败
     */
    public static void notifyCloudFileUploaded(Context context, int result) {
        // result is an int extra. Per the method's own comment, 1 makes the cloud page report a
        // failure.
        Intent intent = new Intent(UIConfig.cloudUploadCompleteAction);
        intent.putExtra("result", result);
        send(context, intent);
    }

    /**
     * 群文件下载状态变化
     */
    public static void notifyGroupFileChanged(Context context) {
        send(context, UIConfig.groupDownloadCompleteAction);
    }

    /**
     * 群文件上传完成: 群文件列表和群空间都刷新
     */
    public static void notifyGroupFileUploaded(Context context) {
        // The upload-complete notice goes out globally, but the group-space refresh goes locally
        // with isNet true. The two receivers listen on different channels.
        send(context, UIConfig.groupUploadCompleteAction);
        Intent intent = new Intent("action_group_detail_group_space");
        intent.putExtra("isNet", true);
        sendLocal(context, intent);
    }

    /**
     * 被迫下线(异地登录或服务端要求退出), 由 RemoteloginReceiver 处理
     */
    public static void logout(Context context) {
        send(context, UIConfig.remoteLoginAction);
    }

    /**
     * 强制升级, 由 RemoteloginReceiver 处理
     */
    public static void forceUpdate(Context context) {
        send(context, UIConfig.forceUpdateAction);
    }

    /**
     * 账号到期, 由 RemoteloginReceiver 处理; errorMsg 为空时显示默认文字
     */
    public static void handleExpiration(Context context, String errorMsg) {
        Intent intent = new Intent(UIConfig.expirationAction);
        // For a null or empty errorMsg no extra is added, so getStringExtra("errorMsg") returns
        // null on the receiving side.
        if (!TextUtils.isEmpty(errorMsg)) {
            intent.putExtra("errorMsg", errorMsg);
        }
        send(context, intent);
    }

    /**
     * 推送通道收到的消息交给 NewPushMessageReceiver 分发
     */
    public static void dispatchMessage(Context context, String message, int screenStatus) {
        // A null or empty message is dropped without any broadcast.
        if (TextUtils.isEmpty(message)) return;
        Intent intent = new Intent(UIConfig.pushServiceAction);
        intent.putExtra("message", message);
        intent.putExtra("screenStatus", screenStatus);
        send(context, intent);
    }

    /**
     * 点击了厂商推送的通知: 打开通知跳转页
     */
    public static void handlePushMessageClick(Context context, String message, int screenStatus, int clickedType) {
        Intent intent = new Intent(context, NotificationPushActivity.class);
        // The URI uses the package name as its scheme and clickedType as its last path segment;
        // clickedType 3 gives a URI ending in "://push/3".
        intent.setData(Uri.parse(context.getPackageName() + "://push/" + clickedType));
        intent.putExtra("data", message);
        // NEW_TASK is required when context is not an Activity. CLEAR_TOP brings an existing
        // NotificationPushActivity forward and finishes any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // endregion

    // region 消息

    /**
     * 在群聊里插入一条提示消息(如 "xx 加入了群聊"), 并刷新群聊页和会话列表
     */
    public static void addGroupPromptMessage(AppContext context, long groupId, String groupName,
                                             String avatar, long userId, String text) {
        // One timestamp serves as both createTime and seqNo, so the prompt sorts at the moment it
        // was created.
        long now = System.currentTimeMillis();
        MessageBean message = new MessageBean();
        // A random UUID gives each locally built prompt its own id, since no server id exists.
        message.setUuid(UUID.randomUUID().toString());
        message.setMessageType(EnumType.MessageType.PROMPT.code);
        message.setChatType(EnumType.CHATTYPE.GROUP.code);
        // The text field holds the chat key built from the user and group ids, while the visible
        // prompt text is stored in filePath.
        message.setText(Chat.buildKey(context.getUserId(), groupId));
        message.setSyncTime(groupId);
        message.setToId(groupId);
        message.setFromId(userId);
        message.setSenderId(context.getUserId());
        message.setGroupName(groupName);
        message.setSenderAvatar(avatar);
        message.setFilePath(text);
        message.setCreateTime(now);
        message.setSeqNo(now);
        // Marked as read, already decrypted and unencrypted, because the prompt is built here and
        // has no ciphertext.
        message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        message.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
        message.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
        // The save runs synchronously on the calling thread, before the two refresh broadcasts, so
        // both pages reload with the new row present.
        MessageService.getInstance(context).saveGroupMessage(message, EnumType.SaveType.RECEIVE_MESSAGE.code);
        refreshGroupChatPage(context, false);
        refreshChatList(context);
    }

    /**
     * 保存消息的当前状态(已焚毁、解密失败等), 并刷新会话列表
     */
    public static void updateMessage(final MessageBean message, final EnumType.CHATTYPE chatType) {
        final AppContext appContext = AppContext.getInstance();
        // Returns immediately; the write and the refresh run later on the shared pool, in no fixed
        // order relative to other pool tasks.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                if (chatType == EnumType.CHATTYPE.GROUP) {
                    // For group chats only the uuid and active status are written. For single
                    // chats the whole bean goes to updateMessage.
                    MessageService.getInstance(appContext).setGroupMessageStatus(message.getUuid(), message.getActiveStatus());
                } else {
                    MessageService.getInstance(appContext).updateMessage(message);
                }
                // The refresh sits inside the task, after the write, so the list never reloads
                // before the change is stored.
                refreshChatList(appContext);
            }
        });
    }

    /**
     * 彻底删除一条消息及其本地文件
     */
    public static void deleteMessage(final MessageBean message, final EnumType.CHATTYPE chatType) {
        final AppContext appContext = AppContext.getInstance();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                if (chatType == EnumType.CHATTYPE.GROUP) {
                    // Group and single messages are deleted through different MessageService
                    // calls, chosen by chatType as in updateMessage.
                    MessageService.getInstance(appContext).deleteGroupMessage(message);
                } else {
                    MessageService.getInstance(appContext).deleteMessage(message);
                }
                refreshChatList(appContext);
            }
        });
    }

    /**
     * 通过长连接告诉发送方这条单聊消息已读
     */
    public static void notifyMessageRead(Context context, MessageBean message) {
        LongConnManager.getInstance().sendPersonRead(new PersonMsgRead(message.getUuid()));
    }

    /**
     * 收到新消息时, 应用在前台则响铃并振动(后台由系统通知提醒)
     */
    public static void notifyNewMessage(Context context, int count) {
        // Returns silently when there is nothing new or the app is not in the foreground.
        if (count <= 0 || !WindowUtils.isAppForeground(context)) return;
        try {
            // Uses the device's default notification sound. getRingtone returns null when none can
            // be played, which the next line skips.
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) ringtone.play();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 ms. A missing vibrate permission or any other failure ends up in
            // the catch below.
            if (vibrator != null) vibrator.vibrate(200);
        } catch (Exception e) {
            // Errors are only logged, so a failed sound or vibration never reaches the caller.
            LogUtil.logError(TAG, "notifyNewMessage: " + e.toString());
        }
    }

    /**
     * 对方的单聊消息已解密显示(解密后立即通知): 通过长连接告诉发送方已读(msg_read, 发送方的阅后即焚
     * 由此开始倒计时); 本地记为已读, 不在长连接上时记为 HAS_READ_FAILED(发送阅读状态失败)
     */
    public static void showMessageNotification(final AppContext context, final MessageBean message) {
        // The read receipt is sent on the calling thread, and its boolean result decides which
        // read status is stored.
        boolean sent = LongConnManager.getInstance().sendPersonRead(new PersonMsgRead(message.getUuid()));
        // The status is set on the bean before the task is queued, so the caller and the
        // background write both see the same value.
        message.setReadStatus(sent ? EnumType.ReadStatus.HAS_READ_SUCCESS.code : EnumType.ReadStatus.HAS_READ_FAILED.code);
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Only the uuid and read status are written, on the shared pool.
                MessageService.getInstance(context).setMessageStatus(message.getUuid(), message.getReadStatus());
            }
        });
    }

    /**
     * 消息已在界面上读过, 收起消息通知
     */
    public static void cancelMessageNotification(Context context, String messageId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels the one notification id that every message notification shares, whatever
            // messageId is passed.
            manager.cancel(MESSAGE_NOTIFICATION_ID);
        }
    }

    /**
     * 发送队列开始或结束发送
     */
    public static void setSendingState(Context context, boolean isSending) {
        // The field is volatile, so a write from the sending thread is seen by other threads
        // without locking.
        sending = isSending;
    }

    // endregion

    // region 应用状态

    /**
     * 桌面图标角标数, 0 为清除
     */
    public static void setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Returns when the app has no launcher intent or component, because the badge broadcast
        // needs the launcher class name.
        if (launch == null || launch.getComponent() == null) return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are clamped to 0, so -3 clears the badge just as 0 does.
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        // Sent without a package restriction, unlike send, so that a launcher outside this app can
        // receive it.
        context.sendBroadcast(intent);
    }

    /**
     * 从后台回到前台: 重新建立长连接
     */
    public static void onBackToForeground(AppContext context) {
        // Reconnects only when a login is recorded, so a logged-out app opens no connection.
        if (SPConfig.isLoggedIn(context)) {
            PollingUtils.startLongConnection(context);
        }
    }

    /**
     * 按 Home 键进入后台: 长连接已停, 改由 TPN 服务接收推送
     */
    public static void onHomeKeyPressed(AppContext context) {
        TpnClientServices.startTpnService(context, UIConfig.pushServiceAction);
    }

    /**
     * 在当前界面弹出提示框; 没有界面时用 Toast
     */
    public static void showTipsDialog(final Context context, final String message) {
        // Posts to the main looper, so any thread may call this. The dialog or Toast is shown
        // later, on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppManager.getInstance().getCurrentActivity();
                // A dialog needs a live Activity window. A null or finishing activity falls back
                // to a Toast.
                if (activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Uses the application context so that the Toast holds no reference to an
                    // activity.
                    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 崩溃报告: 写入日志文件 "crash", 提示后关闭所有界面
     */
    public static void handleCrashReport(Context context, String crashReport) {
        // The report is written under the "crash" name before the UI is torn down.
        LogUtil.logError(TAG, crashReport, "crash");
        // Runs on the calling thread, which needs a Looper for Toast.makeText to succeed.
        Toast.makeText(context.getApplicationContext(), R.string.app_exception, Toast.LENGTH_LONG).show();
        AppManager.getInstance().finishAllActivities();
    }

    /**
     * 版本信息, 如 "Version: 2.1.0(21)"
     */
    public static String getUpdateMessage() {
        AppContext appContext = AppContext.getInstance();
        return "Version: " + appContext.getVersionName() + "(" + appContext.getVersionCode() + ")";
    }

    // endregion

    // region 地区

    /**
     * 当前系统的国家代码, 如 "CN"
     */
    public static String getCountryCode(Context context) {
        // Reads the configuration's primary locale. A null locale gives "", and a locale with no
        // country also gives "".
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? "" : locale.getCountry();
    }

    /**
     * 当前系统的国家名称, 按系统语言显示
     */
    public static String getCountryName(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Passing the locale itself names the country in the system language, so Locale.CHINA
        // yields the Chinese name.
        return locale == null ? "" : locale.getDisplayCountry(locale);
    }

    // endregion

    // region 剪贴板、电话、短信

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip label is null, and nothing happens when the clipboard service is
            // unavailable.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * 打开拨号界面, 号码已填好
     */
    public static void callPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the dialer and places no call, so it needs no call permission.
        // A null or empty number does nothing.
        if (TextUtils.isEmpty(phone)) return;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        startOutside(context, intent);
    }

    /**
     * 打开短信界面, 内容已填好
     */
    public static void sendSms(Context context, String content) {
        // "smsto:" with no number opens the composer without a recipient, and sms_body pre-fills
        // the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", content);
        startOutside(context, intent);
    }

    private static void startOutside(Context context, Intent intent) {
        // Adds NEW_TASK, which starting an activity from a non-Activity context requires.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the failure is logged and the caller sees nothing.
            LogUtil.logError(TAG, "no activity for " + intent.getAction());
        }
    }

    // endregion
}
