/*
 * Builds each HTTP endpoint address the app calls by joining a base from ServerConfig with a fixed
 * path. getBaseUrl picks the two-way base when secure is true and the one-way base otherwise. The
 * versioned getters put "v1" between base and path, and a few getters append their path to the
 * bare base. Most endpoints go through getDefaultVersionedApiUrl and reach the two-way host, while
 * registration, captcha, uploads and other calls built on getVersionedApiUrl(false) reach the
 * one-way host. The single instance is created lazily through a holder class, and the bases are
 * read on every call, so hosts saved with saveServerHosts apply to the next address built.
 */
package com.dortarex.mixin.config;

import com.dortarex.mixin.AppContext;

public class Urls {

    /**
     * Computed once, when the class loads, from the application's package name; UIConfig builds
     * its broadcast action names from it.
     */
    public static final String packageName = AppContext.getInstance().getPackageName();
    /**
     * Captured when the singleton is constructed and used as the Context for the preference writes
     * in saveServerHosts.
     */
    private AppContext appContext = AppContext.getInstance();
    /**
     * This path is public and not final, unlike the others, so reassigning it changes what
     * getIpLookupUrl returns.
     */
    public static String ipLookupPath = "/index/getip";
    private String pendingHost = "", pendingPath = "";
    /**
     * Paths with a leading slash are joined after "v1" by the versioned getters: for a base B
     * ending in "/", B + "v1" + "/user/login" gives B + "v1/user/login".
     */
    private String versionPath = "/version/index";
    /**
     * This path and creditRulePath have no leading slash and are appended to the bare base, which
     * ServerConfig always ends with "/".
     */
    private String helperPath = "helper/index";
    private String loginPath = "/user/login";
    private String secureCertPath = "/user/getSCert";
    private String ephemeralCertPath = "/user/getECert";

    private String registerPath = "/user/register";
    private String savePubkeyPath = "/savePubkey";
    private String validatePubkeyPath = "/vaildPubkey";
    private String setCamPwdPath = "/user/setCamPwd";
    private String resetPwdPath = "/user/resetPwd";
    private String forgetPwdPath = "/user/forgetPwd";
    private String editInfoPath = "/user/editInfo";
    private String userInfoPath = "/user/getUserInfo";
    private String sendMsgPath = "/message/sendMsg";
    private String msgListPath = "/message/getMsgList";
    private String destroyMsgPath = "/message/destroy";

    //通信录相关
    private String contactListPath = "/contact/getList";
    private String contactListAliasPath = "/contact/getList";
    private String contactApplyListPath = "/contact/getApplyList";
    private String contactApplyPath = "/contact/apply";
    private String contactSaveMarkPath = "/contact/saveMark";
    private String validateNamePath = "/user/validName";
    private String contactEditViewPath = "/contact/editView";
    private String contactDealPath = "/contact/deal";
    private String contactDeletePath = "/contact/delete";

    private String personAvatarPath = "/upload/personAvatar";

    //云空间相关
    private String cloudIndexPath = "/cloud/index";
    private String cloudAddPath = "/cloud/add";
    private String cloudRenamePath = "/cloud/rename";
    private String cloudMovePath = "/cloud/move";
    private String cloudDestroyPath = "/cloud/destroy";
    private String cloudFileUploadPath = "/upload/cloudFile";
    private String cloudFreePath = "/cloud/free";
    private String cloudIsDownloadPath = "/cloud/isDownload";


    //群组相关
    private String groupAddPath = "/group/add";
    private String groupEditPath = "/group/edit";
    private String groupDeletePath = "/group/delete";
    private String groupInvitePath = "/group/invite";
    private String groupAgreePath = "/group/agree";
    private String groupApplyListPath = "/group/applyList";
    private String groupKickPath = "/group/kick";
    private String groupKickAliasPath = "/group/kick";
    private String groupUsersPath = "/group/getGroupUser";
    private String groupQuitPath = "/group/quit";
    private String groupQuitAliasPath = "/group/quit";
    private String groupFileListPath = "/group/fileList";
    private String groupMessagePath = "/group/message";
    private String myGroupsPath = "/group/my";
    private String groupSettingPath = "/group/setting";
    private String groupSettingAliasPath = "/group/setting";
    private String groupSpaceStatusPath = "/group/spaceStatus";
    private String groupUnreadUsersPath = "/Message/groupMsgUnreadUser";
    private String sendAffichePath = "/group/sendAffiche";
    private String afficheListPath = "/group/getAfficheList";
    private String editAffichePath = "/group/editAffiche";
    private String deleteAffichePath = "/group/deleteAffiche";
    private String groupFileUploadPath = "/upload/groupFile";
    private String groupDeleteFilePath = "/group/deleteFile";

    //用户相关接口
    private String settingInfoPath = "/user/getSettingInfo";
    //密信相关接口
    private String groupMsgPath = "/message/groupMsg";
    private String abortMsgPath = "/message/abort";

    private String groupInfoPath = "/group/getInfo";
    private String invitUsedPath = "/invit/used";

    //积分相关接口
    private String creditRulePath = "index/creditRule";
    private String creditIndexPath = "/credit/index";
    private String creditLogPath = "/credit/log";
    private String creditShopPath = "/credit/shop";
    private String creditExchangePath = "/credit/exchange";
    private String creditGivePath = "/credit/give";

    private String updateMsgStatusPath = "/message/updateMsgStatus";
    private String msgStatusPath = "/message/getMsgStatus";
    //用户绑定邮件
    private String bindEmailPath = "/user/bindEmail";
    private String unbindEmailPath = "/user/unbindEmail";
    //反馈接口
    private String errorLogPath = "/feedback/errorLog";
    private String feedbackIndexPath = "/feedback/index";

    //表情
    private String facesPath = "/index/getFaces";

    //移动云文件到密信
    private String moveCloudFilePath = "/message/moveCloudFile";

    //查询相关接口
    private String forMeMsgPath = "/message/getForMeMsg";
    private String mySendMsgPath = "/message/getMySendMsg";
    private String abortMsgListPath = "/message/getAbortMsg";
    private String groupMsgListPath = "/message/getGroupMsg";
    private String noticeMsgPath = "/message/getNoticeMsg";

    private String logoutPath = "/user/logout";
    private String sendCaptchaPath = "/user/sendCaptcha";
    private String sendMobileCaptchaPath = "/user/sendMobileCaptcha";
    private String sendEmailCaptchaPath = "/user/sendEmailCaptcha";

    private String customerReadMsgPath = "/customer/readMsg";
    private String customerSendMsgPath = "/customer/sendMsg";

    private String feedbackListPath = "/message/getFeedbackList";

    private String downloadCloudFilePath = "/message/downloadCloudFile";

    private String saveTokenPath = "/user/saveToken";

    private String uploadPrivateKeyPath = "/user/uploadPrivateKey";

    private String searchUserPath = "/user/searchUser";

    private String setNamePath = "/user/setName";

    private String groupAvatarPath = "/upload/groupAvatar";

    private String messageUploadPath = "/upload/message";

    private String sendDeviceMsgPath = "/message/sendDeviceMsg";

    private String sendEumPath = "/user/sendEum";

    //VOIP电话接口
    private String masterKeyPath = "/voip/getMasterKey";
    private String sendMasterKeyPath = "/voip/sendMasterKey";
    private String allotRoomPath = "/voip/allotRoom";
    private String createRoomPath = "/voip/createRoom";
    private String hangUpPath = "/voip/hangUp";

    private String addSchedulePath = "/schedule/addSchedule";
    private String scheduleListPath = "/schedule/getScheduleList";
    private String cancelSchedulePath = "/schedule/cancelSchedule";
    private String deleteSchedulePath = "/schedule/deleteSchedule";

    //ENT通信录相关
    private String departListPath = "/contact/getDepartList";
    private String roleListPath = "/contact/getRoleList";
    private String enterpriseListPath = "/contact/getEnterpriseList";


    /**
     * The constructor is private, so getInstance is the only way to obtain the object.
     */
    private Urls() {
    }

    private static class LazyHolder {
        /**
         * Java initializes this holder, and so constructs the instance, only on the first
         * getInstance call, and class initialization runs it once even when several threads call
         * at the same time.
         */
        private static final Urls instance = new Urls();
    }

    public static final Urls getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Stores the four host strings under their SPConfig keys, each with its own apply(). A null
     * argument leaves that key's earlier value in place, as saveServerConfig skips nulls.
     * taian_host and webrtc_host are not touched here.
     */
    public void saveServerHosts(String oneWayHost, String twoWayHost, String pushHost, String tpnHost) {
        SPConfig.saveServerConfig(appContext, SPConfig.oneWayHostKey, oneWayHost);
        SPConfig.saveServerConfig(appContext, SPConfig.twoWayHostKey, twoWayHost);
        SPConfig.saveServerConfig(appContext, SPConfig.pushHostKey, pushHost);
        SPConfig.saveServerConfig(appContext, SPConfig.tpnHostKey, tpnHost);
    }

    /**
     * Always uses the two-way base, so the result equals getVersionedApiUrl(true).
     */
    public String getDefaultVersionedApiUrl() {
        return getBaseUrl(true) + "v1";
    }

    public String getVersionedApiUrl(boolean secure) {
        return getBaseUrl(secure) + "v1";
    }

    /**
     * Returns ServerConfig's base unchanged, and that base always ends in "/".
     */
    public String getBaseUrl(boolean secure) {
        String env = "";
        if (secure) {
            env = ServerConfig.getTwoWayUrl();
        } else {
            env = ServerConfig.getOneWayUrl();
        }
        return env;
    }

    /**
     * Always reads the one-way base, because secure is passed as false.
     */
    public String getHost(boolean omitPort) {
        return getHostName(false, omitPort);
    }

    public String getHostName(boolean secure, boolean omitPort) {
        String url = getBaseUrl(secure);
        String hostName = url;
        if (url.startsWith("http://")) {
            hostName = url.replace("http://", "");
        } else if (url.startsWith("https://")) {
            hostName = url.replace("https://", "");
        }
        int slashIndex = hostName.indexOf("/");
        if (slashIndex != -1) {
            hostName = hostName.substring(0, slashIndex);
        }
        if (omitPort) {
            int index = hostName.indexOf(":");
            if (index != -1) {
                hostName = hostName.substring(0, index);
            }
        }

        return hostName;
    }

    /**
     * Unversioned: built on the one-way base with no "v1" segment.
     */
    public String getVersionUrl() {
        return getBaseUrl(false) + versionPath;
    }

    public String getLoginUrl() {
        return getDefaultVersionedApiUrl() + loginPath;
    }

    /**
     * Uses the one-way base, unlike the login and ephemeral-cert addresses next to it, which go to
     * the two-way base.
     */
    public String getSecureCertUrl() {
        return getVersionedApiUrl(false) + secureCertPath;
    }

    public String getEphemeralCertUrl() {
        return getDefaultVersionedApiUrl() + ephemeralCertPath;
    }

    public String getRegisterUrl() {
        return getVersionedApiUrl(false) + registerPath;
    }

    public String getResetPwdUrl() {
        return getDefaultVersionedApiUrl() + resetPwdPath;
    }

    public String getForgetPwdUrl() {
        return getVersionedApiUrl(false) + forgetPwdPath;
    }

    public String getEditInfoUrl() {
        return getDefaultVersionedApiUrl() + editInfoPath;
    }

    public String getUserInfoUrl() {
        return getDefaultVersionedApiUrl() + userInfoPath;
    }

    public String getSendMsgUrl() {
        return getDefaultVersionedApiUrl() + sendMsgPath;
    }

    public String getMsgListUrl() {
        return getDefaultVersionedApiUrl() + msgListPath;
    }

    public String getDestroyMsgUrl() {
        return getDefaultVersionedApiUrl() + destroyMsgPath;
    }

    /**
     * Reads contactListAliasPath, which holds the same path as contactListPath.
     */
    public String getContactListUrl() {
        return getDefaultVersionedApiUrl() + contactListAliasPath;
    }

    public String getContactApplyListUrl() {
        return getDefaultVersionedApiUrl() + contactApplyListPath;
    }

    public String getDepartListUrl() {
        return getDefaultVersionedApiUrl() + departListPath;
    }

    public String getRoleListUrl() {
        return getDefaultVersionedApiUrl() + roleListPath;
    }

    public String getContactApplyUrl() {
        return getDefaultVersionedApiUrl() + contactApplyPath;
    }

    public String getContactSaveMarkUrl() {
        return getDefaultVersionedApiUrl() + contactSaveMarkPath;
    }

    /**
     * Name validation goes to the one-way base, like registration.
     */
    public String getValidateNameUrl() {
        return getVersionedApiUrl(false) + validateNamePath;
    }

    public String getContactEditViewUrl() {
        return getDefaultVersionedApiUrl() + contactEditViewPath;
    }

    public String getContactDealUrl() {
        return getDefaultVersionedApiUrl() + contactDealPath;
    }

    public String getContactDeleteUrl() {
        return getDefaultVersionedApiUrl() + contactDeletePath;
    }

    /**
     * Upload endpoints use the one-way base: this avatar, cloud file, group file, group avatar and
     * message uploads.
     */
    public String getPersonAvatarUploadUrl() {
        return getVersionedApiUrl(false) + personAvatarPath;
    }

    public String getCloudIndexUrl() {
        return getDefaultVersionedApiUrl() + cloudIndexPath;
    }

    public String getCloudAddUrl() {
        return getDefaultVersionedApiUrl() + cloudAddPath;
    }

    public String getCloudRenameUrl() {
        return getDefaultVersionedApiUrl() + cloudRenamePath;
    }

    public String getCloudMoveUrl() {
        return getDefaultVersionedApiUrl() + cloudMovePath;
    }

    public String getCloudDestroyUrl() {
        return getDefaultVersionedApiUrl() + cloudDestroyPath;
    }

    public String getCloudFileUploadUrl() {
        return getVersionedApiUrl(false) + cloudFileUploadPath;
    }

    public String getCloudFreeUrl() {
        return getDefaultVersionedApiUrl() + cloudFreePath;
    }

    public String getGroupAddUrl() {
        return getDefaultVersionedApiUrl() + groupAddPath;
    }

    public String getGroupAgreeUrl() {
        return getDefaultVersionedApiUrl() + groupAgreePath;
    }

    public String getGroupApplyListUrl() {
        return getDefaultVersionedApiUrl() + groupApplyListPath;
    }

    public String getGroupDeleteUrl() {
        return getDefaultVersionedApiUrl() + groupDeletePath;
    }

    public String getGroupEditUrl() {
        return getDefaultVersionedApiUrl() + groupEditPath;
    }

    public String getGroupFileListUrl() {
        return getDefaultVersionedApiUrl() + groupFileListPath;
    }

    public String getGroupUsersUrl() {
        return getDefaultVersionedApiUrl() + groupUsersPath;
    }

    public String getGroupInviteUrl() {
        return getDefaultVersionedApiUrl() + groupInvitePath;
    }

    public String getGroupKickUrl() {
        return getDefaultVersionedApiUrl() + groupKickPath;
    }

    public String getMyGroupsUrl() {
        return getDefaultVersionedApiUrl() + myGroupsPath;
    }

    public String getGroupQuitUrl() {
        return getDefaultVersionedApiUrl() + groupQuitAliasPath;
    }

    public String getGroupSettingUrl() {
        return getDefaultVersionedApiUrl() + groupSettingPath;
    }

    public String getGroupFileUploadUrl() {
        return getVersionedApiUrl(false) + groupFileUploadPath;
    }

    public String getGroupSpaceStatusUrl() {
        return getDefaultVersionedApiUrl() + groupSpaceStatusPath;
    }

    public String getGroupUnreadUsersUrl() {
        return getDefaultVersionedApiUrl() + groupUnreadUsersPath;
    }

    public String getSendAfficheUrl() {
        return getDefaultVersionedApiUrl() + sendAffichePath;
    }

    public String getEditAfficheUrl() {
        return getDefaultVersionedApiUrl() + editAffichePath;
    }

    public String getAfficheListUrl() {
        return getDefaultVersionedApiUrl() + afficheListPath;
    }

    public String getDeleteAfficheUrl() {
        return getDefaultVersionedApiUrl() + deleteAffichePath;
    }

    public String getGroupDeleteFileUrl() {
        return getDefaultVersionedApiUrl() + groupDeleteFilePath;
    }

    public String getSettingInfoUrl() {
        return getDefaultVersionedApiUrl() + settingInfoPath;
    }

    public String getGroupMsgUrl() {
        return getDefaultVersionedApiUrl() + groupMsgPath;
    }

    public String getAbortMsgUrl() {
        return getDefaultVersionedApiUrl() + abortMsgPath;
    }

    public String getGroupInfoUrl() {
        return getDefaultVersionedApiUrl() + groupInfoPath;
    }

    public String getInvitUsedUrl() {
        return getDefaultVersionedApiUrl() + invitUsedPath;
    }

    /**
     * Unversioned and on the one-way base: for base B the result is B + "index/creditRule".
     */
    public String getCreditRuleUrl() {
        return getBaseUrl(false) + creditRulePath;
    }

    public String getCreditLogUrl() {
        return getDefaultVersionedApiUrl() + creditLogPath;
    }

    public String getCreditShopUrl() {
        return getDefaultVersionedApiUrl() + creditShopPath;
    }

    public String getCreditExchangeUrl() {
        return getDefaultVersionedApiUrl() + creditExchangePath;
    }

    public String getCreditGiveUrl() {
        return getDefaultVersionedApiUrl() + creditGivePath;
    }

    public String getUpdateMsgStatusUrl() {
        return getDefaultVersionedApiUrl() + updateMsgStatusPath;
    }

    public String getMsgStatusUrl() {
        return getDefaultVersionedApiUrl() + msgStatusPath;
    }

    public String getBindEmailUrl() {
        return getDefaultVersionedApiUrl() + bindEmailPath;
    }

    public String getUnbindEmailUrl() {
        return getDefaultVersionedApiUrl() + unbindEmailPath;
    }

    public String getFeedbackIndexUrl() {
        return getDefaultVersionedApiUrl() + feedbackIndexPath;
    }

    /**
     * Faces, captcha, IP lookup and verify-data requests also go to the one-way base through
     * getVersionedApiUrl(false).
     */
    public String getFacesUrl() {
        return getVersionedApiUrl(false) + facesPath;
    }

    public String getMoveCloudFileUrl() {
        return getDefaultVersionedApiUrl() + moveCloudFilePath;
    }

    /**
     * Unversioned and on the one-way base, giving B + "helper/index".
     */
    public String getHelperUrl() {
        return getBaseUrl(false) + helperPath;
    }

    public String getLogoutUrl() {
        return getDefaultVersionedApiUrl() + logoutPath;
    }

    public String getSendMobileCaptchaUrl() {
        return getVersionedApiUrl(false) + sendMobileCaptchaPath;
    }


    public String getSendEmailCaptchaUrl() {
        return getVersionedApiUrl(false) + sendEmailCaptchaPath;
    }

    public String getCustomerReadMsgUrl() {
        return getDefaultVersionedApiUrl() + customerReadMsgPath;
    }

    public String getCustomerSendMsgUrl() {
        return getDefaultVersionedApiUrl() + customerSendMsgPath;
    }

    public String getDownloadCloudFileUrl() {
        return getDefaultVersionedApiUrl() + downloadCloudFilePath;
    }

    public String getSaveTokenUrl() {
        return getDefaultVersionedApiUrl() + saveTokenPath;
    }

    public String getIpLookupUrl() {
        return getVersionedApiUrl(false) + ipLookupPath;
    }


    public String getSearchUserUrl() {
        return getDefaultVersionedApiUrl() + searchUserPath;
    }

    public String getGroupAvatarUploadUrl() {
        return getVersionedApiUrl(false) + groupAvatarPath;
    }

    public String getMessageUploadUrl() {
        return getVersionedApiUrl(false) + messageUploadPath;
    }

    public String getSendDeviceMsgUrl() {
        return getDefaultVersionedApiUrl() + sendDeviceMsgPath;
    }

    public String getSendEumUrl() {
        return getDefaultVersionedApiUrl() + sendEumPath;
    }

    public String getSendMasterKeyUrl() {
        return getDefaultVersionedApiUrl() + sendMasterKeyPath;
    }

    public String getAddScheduleUrl() {
        return getDefaultVersionedApiUrl() + addSchedulePath;
    }

    public String getDeleteScheduleUrl() {
        return getDefaultVersionedApiUrl() + deleteSchedulePath;
    }

    public String getCancelScheduleUrl() {
        return getDefaultVersionedApiUrl() + cancelSchedulePath;
    }

    public String getScheduleListUrl() {
        return getDefaultVersionedApiUrl() + scheduleListPath;
    }

    /**
     * From here the paths are written inline. This one goes to the one-way base, and the next four
     * go to the two-way base.
     */
    public String getVerifyDataUrl() {
        return getVersionedApiUrl(false) + "/user/getVerifyData";
    }

    public String getUploadPositionUrl() {
        return getDefaultVersionedApiUrl() + "/user/uploadPosition";
    }

    public String getNoticeReadUrl() {
        return getDefaultVersionedApiUrl() + "/feedback/noticeRead";
    }

    public String getSerialKeyUrl() {
        return getDefaultVersionedApiUrl() + "/credit/serialKey";
    }
    public String getTpnMsgsUrl() {
        return getDefaultVersionedApiUrl() + "/message/getTpnMsgs";
    }

    /**
     * Unversioned and on the one-way base. fileId is appended as the id query value without
     * URL-encoding, and a null fileId becomes the text "null". For example, fileId "7" gives B +
     * "file?id=7".
     */
    public String getFileUrl(String fileId) {
        return getBaseUrl(false) + "file?id=" + fileId;
    }

    /**
     * Same join as getFileUrl under a different path, so fileId "7" gives B +
     * "file/index/group?id=7".
     */
    public String getGroupFileUrl(String fileId) {
        return getBaseUrl(false) + "file/index/group?id=" + fileId;
    }
}
