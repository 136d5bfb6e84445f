/*
 * Holds fixed UI values and the broadcast action names that the app's components send and listen
 * for. Each action string is Urls.packageName followed by a fixed suffix, so the names are
 * specific to the installed package. They are computed when this class first loads, which also
 * loads Urls and calls AppContext.getInstance().getPackageName(). That call needs a usable
 * application instance at that moment.
 */
package com.dortarex.mixin.config;

public class UIConfig {

    /**
     * These four values are final instance fields, unlike the rest of the class, so reading them
     * needs a UIConfig object.
     */
    public final int primaryPort = 1303;

    public final int secondaryPort = 1304;

    public final int tertiaryPort = 1704;

    /**
     * Concatenating with the empty string turns the number into the string "1701".
     */
    public final String defaultPortCode = "" + 1701;

    /**
     * The spacing values are static and not final, so a change made anywhere at run time is seen
     * by every later reader.
     */
    public static int zeroPadding = 0;

    public static int smallPadding = 12;

    public static int mediumPadding = 8;

    public static int largeSpacing = 28;

    public static int wideSpacing = 30;

    public static int extraWideSpacing = 140;

    public static int frameSpacing = 30;

    //define all the broadcast action
    public static final String pushServiceAction = Urls.packageName + ".app.action.PUSH_SERVICE_ACTION6";
    /**
     * Sender and receiver have to use these constants verbatim, because an IntentFilter matches
     * the action string exactly. Editing a suffix here changes which intents each receiver gets.
     */
    public static final String newPushServiceAction = Urls.packageName + ".app.action.NEW_PUSH_SERVICE_ACTION6"; // 新的版本推送
    public static final String resetContactAction = Urls.packageName + ".app.action.RESET_CONTACT "; //正常好友请求应答的通知
    public static final String resetContactNewInviteAction = Urls.packageName + ".app.action.RESET_CONTACT_NEW_INVITE"; //触发新好友推送
    public static final String resetContactListAction = Urls.packageName + ".app.action.RESET_CONTACT_LIST"; //通讯录应答的通知
    public static final String groupNoticeCountRefreshAction = Urls.packageName + ".app.action.GROUP_NOTICE_CNT_REFRESH";  //群聊通知数量应答的通知
    public static final String allNoticeRefreshAction = Urls.packageName + ".app.action.ALL_NOTICE_REFRESH"; //所有的通知
    public static final String chatListRefreshAction = Urls.packageName + ".app.action.CHAT_LIST_REFRESH"; //单聊数量应答的通知
    public static final String groupMessageRefreshAction = Urls.packageName + ".app.action.GROUPMESSAGE_REFRESH";  //群聊信息的通知
    public static final String groupMessagePropertyRefreshAction = Urls.packageName + ".app.action.GROUPMESSAGE_REFRESH_PROPERTY"; //群聊信息属性的通知
    public static final String messageDetailsRefreshAction = Urls.packageName + ".app.action.MESSAGE_DETAILS_REFRESH";    //消息详情内容的通知
    public static final String resetMessageDetailsSendStatusAction = Urls.packageName + ".app.action.RESET_MESSAGE_DETAILS_SEND_STATUS";  //信息发送状态的通知
    public static final String resetMessageTabAction = Urls.packageName + ".app.action.RESET_MESSAGE_TAB";
    public static final String messageDetailAbortRefreshAction = Urls.packageName + ".app.action.message_detail_abort_refresh";
    public static final String groupersDetailAbortRefreshAction = Urls.packageName + ".app.action.groupers_detail_abort_refresh";
    /**
     * These two, and the cloud and group upload and download actions below, use a suffix without
     * ".app.action". Each one is still distinct from every other action here.
     */
    public static final String messageFacesPackageAddRefreshAction = Urls.packageName + ".message_facespackage_add_refresh";
    public static final String messageFacesPackageDelRefreshAction = Urls.packageName + ".message_facespackage_del_refresh";

    /**
     * Like the others, this constant is not a compile-time constant, because packageName is read
     * at class load; it can't be used where Java needs a constant expression, such as a switch
     * case label.
     */
    public static final String resetPublicKeyMessageDetailAction = Urls.packageName + ".app.action.RESET_PUBLICKEY_MESSAGEDETAIL";  //信息详情的通知

    public static final String remoteLoginAction = Urls.packageName + ".app.action.REMOTE_LOGIN";  //异地登录的通知
    public static final String forceUpdateAction = Urls.packageName + ".app.action.FORCE_UPDATE"; //强制更新的通知
    public static final String expirationAction = Urls.packageName + ".app.action.EXPIRATION";  //到期提醒通知
    public static final String cloudUploadCompleteAction = Urls.packageName + ".cloud.upload_complete"; //文件上传完成
    public static final String cloudDownloadCompleteAction = Urls.packageName + ".cloud.download_complete"; //文件下载完成
    public static final String cloudDownloadDeleteAction = Urls.packageName + ".cloud.download_delete";//删除下载的文件
    public static final String groupUploadCompleteAction = Urls.packageName + ".group.upload_complete"; //群文件上传完成
    public static final String groupDownloadCompleteAction = Urls.packageName + ".group.download_complete"; //群文件下载完成
    public static final String afficheDeleteAction = Urls.packageName + ".app.action.AFFICHE_DELETE";  //公告删除完成
    public static final String groupDeleteAction = Urls.packageName + ".app.action.GROUP_DELETE";      //解散群
    public static final String groupKickAction = Urls.packageName + ".app.action.GROUP_KICK";      //踢人
    public static final String groupQuitAction = Urls.packageName + ".app.action.GROUP_QUIT";      //退群
    public static final String resetCalendarAction = Urls.packageName + ".app.action.RESET_CALENDAR ";
    public static final String refreshMyInfoAction = Urls.packageName + ".app.action.REFRESH_MYINFO";

}
