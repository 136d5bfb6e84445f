/*
 * Turns server JSON replies about a user into a UserBean, holds the user's profile, contact and
 * certificate fields, and builds the names shown for that user. fromJson first stores the reply's
 * error code and passes it to checkResult. On code "0" it copies the fields from "data" into a new
 * bean and saves the session id in SPConfig. On code "1019" it reads a host list and saves it
 * through Urls; on any other code it keeps the error message. getDisplayNames later reads the
 * remark, nickname and username that fromJson or the setters filled.
 */
package com.dortarex.mixin.app.user.bean;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bean user
 */
public class UserBean extends BaseBean {
    private long userId;
    /**
     * Most string fields start as "" so their getters return empty rather than null; nickname,
     * remark and the certificate fields start as null.
     */
    private String username = "";
    private String password = "";
    private String nickname;
    private String realName = "";
    private String mobile="";
    /**
     * Default dialing prefix; fromJson replaces it only when the reply carries "countryCode".
     */
    private String countryCode="+86";
    private String email = "";
    private String tagline = "";
    private String avatar = "";
    private String signature = "";
    private String alias = "";
    private String status = "";
    private int hideMobile = 0;
    private String note = "";
    private String remark;
    private int vip = 0;
    private long lastActive;
    private int identity;
    private long deadline = 0;
    private long contactId;
    private String scert;
    private String ecert;
    private String ecertPubkey = "";
    private String ecertPrivate;
    private String privateKey;
    private int level;
    private int newFriendCount = 0;
    private int groupCount = 0;
    private String sessionToken = "";
    private int invited = 0;
    /**
     * Defaults to 1 when the reply has no "sourceType".
     */
    private int sourceType = 1;
    private String departCode;
    private int roleId;
    private String region;

    private int mode;
    private boolean verified;
    private int type;

    /**
     * Stays 0 unless the reply carries "isCustomer".
     */
    private int isCustomer = 0;
    private int isAssistant;
    private int adminFlag;
    private String headLocalPath;
    private String levelName;
    public UserBean() {
        super();
    }

    /**
     * Never returns null: every path, a thrown exception included, returns the bean built so far.
     * It may hold only the error code, or only some data fields if parsing stopped part way.
     * Callers should read getErrorCode before trusting the other fields.
     */
    public static UserBean fromJson(Context context, String jsonStr) {
        UserBean userBean = new UserBean();
        LogUtil.logDebug("dds_net",jsonStr);
        try {
            Map<String, Object> map = JsonUtil.json2Map(jsonStr);
            if (map != null) {
                // The cast expects the code as a JSON string; a numeric errCode throws
                // ClassCastException, which the outer catch logs, so even the error code stays
                // unset.
                String errCode = (String) map.get("errCode");
                // Stored before the empty check, so an empty code still reaches the bean while the
                // rest of the reply is ignored.
                userBean.setErrorCode(errCode);
                if (!TextUtils.isEmpty(errCode)) {
                    // Runs for every non-empty code, success included, and runs before the
                    // branches below.
                    checkResult(context, errCode, (String) map.get("errMessage"));
                    if (errCode.equals("0")) {
                        // Serialising "data" back to JSON and parsing it again gives a Map
                        // whatever type the first parse used for the nested object.
                        Map<String,Object> dataMap = JsonUtil.json2Map(JsonUtil.object2Json(map.get("data")));
                        // The (double) cast expects JSON numbers to be held as Double, e.g. 1024.0
                        // becomes 1024; any other boxed type throws and ends parsing through the
                        // outer catch. Through a double, ids are exact only up to 2^53.
                        if(dataMap.get("userID") != null){
                            userBean.setUserId((long)((double)dataMap.get("userID")));
                        }

                        if(dataMap.get("username") != null){
                            userBean.setUsername((String)dataMap.get("username"));
                        }
                        if(dataMap.get("nickname") != null){
                            userBean.setNickname((String)dataMap.get("nickname"));
                        }
                        if(dataMap.get("mobile") != null){
                            userBean.setMobile((String)dataMap.get("mobile"));
                        }
                        if(dataMap.get("countryCode") != null){
                            userBean.setCountryCode((String)dataMap.get("countryCode"));
                        }
                        if(dataMap.get("email") != null){
                            userBean.setEmail((String)dataMap.get("email"));
                        }
                        if(dataMap.get("avatar") != null){
                            userBean.setAvatar((String)dataMap.get("avatar"));
                        }
                        if(dataMap.get("identity") != null){
                            userBean.setIdentity((int)((double)dataMap.get("identity")));
                        }
                        if(dataMap.get("contactID") != null){
                            userBean.setContactId((long)((double)dataMap.get("contactID")));
                        }
                        if(dataMap.get("status") != null){
                            userBean.setStatus((String)dataMap.get("status"));
                        }
                        if(dataMap.get("ecertPubkey") != null){
                            userBean.setEcertPubkey((String)dataMap.get("ecertPubkey"));
                        }
                        // The session id goes into SPConfig, not into this bean; sessionToken is
                        // not touched here.
                        if(dataMap.get("sessionid") != null){
                            SPConfig.setMixinSessionId(context, (String) dataMap.get("sessionid"));
                        }

                        //是否被邀请的
                        if (dataMap.get("isInvit") != null) {
                            userBean.setInvited((int) ((double) dataMap.get("isInvit")));
                        }

                        if (dataMap.get("isVip") != null) {
                            // Going through String.valueOf accepts a number or a numeric string
                            // alike: 1.0 gives "1.0" and so 1, and "1" gives 1.
                            userBean.setVip((int)Double.parseDouble(String.valueOf(dataMap.get("isVip"))));
                        }
                        if (dataMap.get("deadline") != null) {
                            // Same string round trip as isVip, so "deadline" may arrive as a
                            // number or a string; the fraction is cut off by the long cast.
                            userBean.setDeadline((long)Double.parseDouble(String.valueOf(dataMap.get("deadline"))));
                        }

                        if (dataMap.get("newFriendCount") != null) {
                            userBean.setNewFriendCount((int)((double) dataMap.get("newFriendCount")));
                        }
                        if (dataMap.get("groupCount") != null) {
                            userBean.setGroupCount((int)((double) dataMap.get("groupCount")));
                        }

                        if (dataMap.get("hideMobile") != null) {
                            userBean.setHideMobile((int)Double.parseDouble(String.valueOf(dataMap.get("hideMobile"))));
                        }

                        if (dataMap.get("sourceType") != null) {
                            // Parsed through Float, so "2.0" or 2.0 both give 2.
                            userBean.setSourceType(Float.valueOf(dataMap.get("sourceType").toString()).intValue());
                        }

                        if(dataMap.get("isCustomer") != null){
                            userBean.setIsCustomer((int)Double.parseDouble(String.valueOf(dataMap.get("isCustomer"))));
                        }

                        if(dataMap.get("scert") != null){
                            userBean.setScert((String)dataMap.get("scert"));
                        }

                        if(dataMap.get("ecert") != null){
                            userBean.setEcert((String)dataMap.get("ecert"));
                        }

                        if(dataMap.get("privateKey") != null){
                            userBean.setPrivateKey((String)dataMap.get("privateKey"));
                        }

                        if(dataMap.get("ecertPubkey") != null){
                            userBean.setEcertPubkey((String)dataMap.get("ecertPubkey"));
                        }

                        // Runs after "userID", so when a reply holds both keys, friendID is the
                        // value that stays in userId.
                        if(dataMap.get("friendID") != null){
                            userBean.setUserId((long)Double.parseDouble(String.valueOf(dataMap.get("friendID"))));
                        }

                        if(dataMap.get("departCode") != null){
                            userBean.setDepartCode((String)dataMap.get("departCode"));
                        }

                        if(dataMap.get("roleID") != null){
                            userBean.setRoleId((int)Double.parseDouble(String.valueOf(dataMap.get("roleID"))));
                        }
                        // Nothing reads dataMap after this point.
                        dataMap.clear();
                    } else{
                        // Code 1019 carries a new server list in "data" instead of user fields;
                        // the bean keeps only the error code.
                        if (errCode.equals("1019")) {
                            String temp = JsonUtil.object2Json(map.get("data"));
                            LogUtil.logError("dds_error","UserBean return 1019 开始切换服务器:\n");
                            List<Object> list = JsonUtil.json2List(temp);
                            // At least two entries are needed; a shorter list leaves the saved
                            // hosts unchanged.
                            if (list.size() > 1) {
                                try {
                                    // Each entry is cast to String, so a non-string entry throws
                                    // and is caught just below, and nothing is saved.
                                    String HOST_IP = (String) list.get(0);
                                    String Host_TwoWayVerify = (String) list.get(1);
                                    // a host not in the list keeps its saved value (saveServerConfig skips null)
                                    String Host_Pulling = list.size() > 2 ? (String) list.get(2) : null;
                                    String Host_TPN = list.size() > 3 ? (String) list.get(3) : null;
                                    // The first two hosts must both be non-empty before anything
                                    // is saved, e.g. ["", "h2"] saves nothing.
                                    if (!TextUtils.isEmpty(HOST_IP) && !TextUtils.isEmpty(Host_TwoWayVerify)) {
                                        LogUtil.logInfo("dds_info","----------------Server------------- HOST-IP= " + HOST_IP);
                                        LogUtil.logInfo("dds_info","----------------Server------------- Host-TwoWayVerify= " + Host_TwoWayVerify);
                                        LogUtil.logInfo("dds_info","----------------Server------------- Host-Pulling= " + Host_Pulling);
                                        LogUtil.logInfo("dds_info","----------------Server------------- Host-TPN= " + Host_TPN);

                                        Urls.getInstance().saveServerHosts(HOST_IP, Host_TwoWayVerify, Host_Pulling,Host_TPN);
                                    }
                                } catch (Exception e) {
                                    LogUtil.logError("dds_error","服务器getIP返回值不对!");
                                }
                            }
                        } else {
                            // The message is kept only for codes other than "0" and "1019".
                            userBean.setErrorMsg((String) map.get("errMessage"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure ends here; fields set before the failure stay on the
            // returned bean.
            Logger.e(e.toString());
        }
        return userBean;
    }

    public int getInvited() {
        return invited;
    }

    public void setInvited(int invited) {
        this.invited = invited;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public int getNewFriendCount() {
        return newFriendCount;
    }

    public void setNewFriendCount(int newFriendCount) {
        this.newFriendCount = newFriendCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * fromJson calls this for both "userID" and "friendID".
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setEmail(String email){
        this.email = email;
    }
    public String getEmail() {
        return email;
    }

    public void setScert(String scert){
        this.scert = scert;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEcertPubkey() {
        return ecertPubkey;
    }

    public void setEcertPubkey(String ecertPubkey) {
        this.ecertPubkey = ecertPubkey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getHideMobile() {
        return hideMobile;
    }

    public void setHideMobile(int hideMobile) {
        this.hideMobile = hideMobile;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getIsCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(int isCustomer) {
        this.isCustomer = isCustomer;
    }


    /**
     * Builds an ordered list of names: remark, then nickname, then username, skipping any that are
     * null or empty. The head of the queue is the main name. Later entries are wrapped in a label
     * string only when hasLabel is true and an earlier name is already queued.
     */
    public Queue<String> getDisplayNames(Context context, boolean hasLabel) {
        String rename = getRemark();
        String nickname = getNickname();
        String account = getUsername();
        // LinkedBlockingQueue rejects null, which the isEmpty checks below keep out.
        Queue<String> displayNames = new LinkedBlockingQueue<>();
        if (!TextUtils.isEmpty(rename)) {
            displayNames.add(rename);
        }
        if (!TextUtils.isEmpty(nickname)) {
            // peek sees the first name added, so the nickname is labelled only when a remark is
            // already queued. Example: remark "Bob", nickname "bobby", hasLabel true gives ["Bob",
            // label("bobby"), ...].
            if(!TextUtils.isEmpty(displayNames.peek()) && hasLabel)
            {
                nickname = context.getString(R.string.label_nick_name,nickname);
            }
            displayNames.add(nickname);
        }
        if (!TextUtils.isEmpty(account)) {
            // The queue head may be the remark or, with no remark, the nickname, so the account
            // gets a label whenever any name comes before it. Example: no remark, nickname
            // "bobby", username "b01", hasLabel true gives ["bobby", label("b01")].
            if(!TextUtils.isEmpty(displayNames.peek()) && hasLabel)
            {
                account = context.getString(R.string.mine_account_label,account);
            }

            displayNames.add(account);
        }

        return displayNames;
    }

    public String getScert(){
        return scert;
    }

    public void setEcert(String ecert){
        this.ecert = ecert;
    }

    public String getEcert(){
        return ecert;
    }

    public void setEcertPrivate(String ecertPrivate){
        this.ecertPrivate = ecertPrivate;
    }

    public String getEcertPrivate(){
        return ecertPrivate;
    }

    public void setDepartCode(String departCode){
        this.departCode = departCode;
    }

    public String getDepartCode(){
        return departCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRegion(String region){
        this.region = region;
    }

    public String getRegion(){
        return region;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }
    public void setVerified(boolean verified){
        this.verified = verified;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /** The account name is the username. */
    public String getAccountName() {
        return username;
    }

    public String getNickName() {
        return nickname;
    }

    /** The mark name is the remark set for this user. */
    public String getMarkName() {
        return remark;
    }

    /**
     * Writes the same remark field that getDisplayNames puts first in the queue.
     */
    public void setMarkName(String markName) {
        this.remark = markName;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    /** The role type is the roleId. */
    public int getRoleType() {
        return roleId;
    }

    /**
     * Shares the roleId field that fromJson fills from "roleID".
     */
    public void setRoleType(int roleType) {
        this.roleId = roleType;
    }

    /** The public key is the ecert public key. */
    public void setPublicKey(String publicKey) {
        this.ecertPubkey = publicKey;
    }

    /** The ecert's private key, as getECert hands it out (encrypted under the eum). */
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Writes hideMobile, the same field that fromJson fills from the "hideMobile" key.
     */
    public void setIsHideTel(int isHideTel) {
        this.hideMobile = isHideTel;
    }

    public void setIsAssistant(int isAssistant) {
        this.isAssistant = isAssistant;
    }

    /** The department id is kept as the type (ContactList and DeptMemberDb set it so). */
    public void setDepartId(int departId) {
        this.type = departId;
    }

    public int getAdminFlag() {
        return adminFlag;
    }

    public void setHeadLocalPath(String headLocalPath) {
        this.headLocalPath = headLocalPath;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
}
