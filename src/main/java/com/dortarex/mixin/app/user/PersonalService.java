/*
 * Singleton facade over four local stores (PersonalDb, UserDataDB, GuestDb and BusinessDb), all
 * built once from the context passed to the first getInstance call. Most methods forward one call
 * to one store and return its result unchanged. Two paths reach the server through RxJava.
 * loadUserFromServer fetches one user and saves it both as a user row and as a contact of the
 * logged-in user. syncSettingInfo pulls the account settings, parses their numeric fields and
 * writes them to UserDataDB and PersonalDb, starting a department sync when the department code
 * changes. Neither path sets a scheduler, so the store writes run on whatever thread the request
 * emits on.
 */
package com.dortarex.mixin.app.user;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.BusinessDb;
import com.dortarex.mixin.dbhelper.GuestDb;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.utils.ICallBack;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.UIHelper;

import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

/**
 * 用户信息服务
 */
public class PersonalService {
    /**
     * Source of the logged-in user id used by getCurrentUserData, loadUserFromServer and
     * syncSettingInfo.
     */
    private AppContext appContext;
    /**
     * Created on the first getInstance call and then reused; the context passed to any later call
     * is ignored.
     */
    private static PersonalService instance;
    private PersonalDb personalDb;
    private UserDataDB userDataDb;
    private GuestDb guestDb;
    private BusinessDb businessDb;


    /**
     * Each of the four stores is opened once over the same context and shared by every method.
     */
    private PersonalService(AppContext appContext) {
        this.appContext = appContext;
        this.personalDb = new PersonalDb(appContext);
        this.userDataDb = new UserDataDB(appContext);
        this.guestDb = new GuestDb(appContext);
        this.businessDb = new BusinessDb(appContext);
    }

    /**
     * Lazy creation with no locking, so the first caller's context is the one kept for the life of
     * the process.
     */
    public static PersonalService getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new PersonalService(appContext);
        }
        return instance;
    }

    /**
     * Returns whatever PersonalDb.getBasePassword holds for this user id; getNickName forwards
     * here, so both give the same value.
     */
    public String getUserName(long userId) {
        return personalDb.getBasePassword(userId);
    }

    public String findUserId(String nameKeyWord) {
        return personalDb.getBasePasswordByNickName(nameKeyWord);
    }

    /**
     * Same store lookup family as saveUserField's write, but always keyed by the logged-in user
     * from appContext.
     */
    public String getCurrentUserData() {
        return personalDb.getGuisePassword(appContext.getUserId());
    }


    public String getUserNickname(long userId) {
        return personalDb.getEum(userId);
    }


    /**
     * Stores the second argument through updateGuisePassword; getCurrentUserData reads the
     * matching getGuisePassword value back.
     */
    public void saveUserField(long userId, String nickname) {
        personalDb.updateGuisePassword(userId, nickname);
    }

    public void saveUser(UserBean user) {
        personalDb.saveUser(user);
    }

    /**
     * Passes the result of UserDataDB.updateVipStatus straight back to the caller.
     */
    public long insertUserDataRecord(long currentId, int phoneNumber, long lastTimeStamp, int isLargeCache) {
        return userDataDb.updateVipStatus(currentId, phoneNumber, lastTimeStamp, isLargeCache);
    }

    public UserBean getUser(long currentId) {
        return personalDb.getUser(currentId);
    }

    /**
     * Fire-and-forget request: nothing is returned, onUserLoaded does nothing, and an error ends
     * the chain silently. All persistence happens inside the map step.
     */
    public void loadUserFromServer(long currentId) {
        new ContactModelImpl().getUser(appContext, currentId)
                .map(user -> {
                    // Only a "0" error code counts as a valid user; any other reply is passed on
                    // without touching the stores.
                    if ("0".equals(user.getErrorCode())) {
                        PersonalService.getInstance(appContext).updateUser(user);
                        // Records the fetched user as a contact owned by the logged-in user, with
                        // zero flags and ids and the fetched name, nickname, avatar and ecert key.
                        businessDb.saveContact(new Contact(0L, appContext.getUserId(), user.getUserId(), 0, 0L, user.getUsername(), user.getNickname(), user.getAvatar(), user.getEcertPubkey(), null));
                        // The app-wide state and the user-info broadcast are refreshed only when
                        // the loaded user is the logged-in one, not when a contact is loaded.
                        if (currentId == appContext.getUserId()) {
                            if (!TextUtils.isEmpty(user.getAvatar())) {
                                appContext.setDisplayName(user.getAvatar());
                            }
                            UIHelper.notifyUserInfoChanged(appContext);
                        }
                    }
                    return user;
                })
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onUserLoaded((UserBean) o);
                    }

                    public void onUserLoaded(UserBean user) {
                    }
                });
    }

    /**
     * Returns PersonalDb's user record for this pair of ids, read through getUserWithContact.
     */
    public UserBean getUserBySource(long loggedInUserId, long currentUserId) {
        return personalDb.getUserWithContact(loggedInUserId, currentUserId);
    }

    /**
     * Assumes a stored record exists for the id. A role id of exactly 1 counts as VIP; every other
     * role id does not.
     */
    public boolean isVip(long currentId) {
        return getUser(currentId).getRoleId() == 1;
    }

    public Subscription syncSettingInfo() {
        return syncSettingInfo(null);
    }

    /**
     * Returns null without any request when nobody is logged in, so callers must null-check the
     * Subscription. The large-cache flag is first set from the locally stored VIP state, so it
     * holds even if the request fails.
     */
    public Subscription syncSettingInfo(ICallBack callback) {
        if (!SPConfig.isLoggedIn(AppContext.getInstance()))
            return null;
        appContext.setLargeCacheEnabled(userDataDb.isVip(appContext.getUserId()));

        return new UserModelImpl()
                .getSettingInfo()
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        // Defaults used when a field is absent from the reply: zero for the
                        // numbers, empty strings, and role id 1.
                        String errcode = result.getErrorCode();
                        int inviteCodeCode = 0;
                        String email = "";
                        long msgCount = 0;
                        long vipEndTime = 0;
                        String departCode = "";
                        long used = 0;
                        long cloudSpace = 0;
                        int roleId = 1;
                        long currentId = AppContext.getInstance().getUserId();
                        if ("0".equals(errcode)) {
                            // The value is re-serialised and parsed into a map, so each field
                            // below may arrive as a number or a string. Each numeric field is read
                            // through its text form: a value of 3.0 becomes "3.0", then 3.0 as a
                            // Double, then 3 after the cast.
                            String json = JsonUtil.object2Json(result.getValue());
                            if (!json.isEmpty()) {
                                Map<String, Object> map = JsonUtil.json2Map(json);
                                if (map.get("isVip") != null) {
                                    // The "isVip" field is kept in inviteCodeCode; only the value
                                    // 1 turns on the large cache below.
                                    inviteCodeCode = (int) (Double.valueOf(String.valueOf(map.get("isVip")).trim()).doubleValue());
                                }
                                if (map.get("used") != null) {
                                    used = (long) (Double.valueOf(String.valueOf(map.get("used")).trim()).doubleValue());
                                }
                                if (map.get("total") != null) {
                                    cloudSpace = (long) (Double.valueOf(String.valueOf(map.get("total")).trim()).doubleValue());
                                }
                                if (map.get("credit") != null) {
                                    msgCount = (long) (Double.valueOf(String.valueOf(map.get("credit")).trim()).doubleValue());
                                }
                                if (map.get("deadline") != null) {
                                    // The fraction of "deadline" is dropped by the long cast, so
                                    // 1.5E12 stays 1500000000000 and 12.9 becomes 12.
                                    vipEndTime = (long) (Double.valueOf(String.valueOf(map.get("deadline")).trim()).doubleValue());
                                }
                                if (map.get("email") != null) {
                                    email = String.valueOf(map.get("email"));
                                }

                                // sourceType goes through Float, so "2.0" gives 2, and a missing
                                // field gives 0.
                                int sourceType = map.get("sourceType") != null ? Float.valueOf(map.get("sourceType").toString()).intValue() : 0;
                                if (map.get("departCode") != null)
                                    departCode = (String) map.get("departCode");
                                if (map.get("roleID") != null) {
                                    roleId = (int) (Double.parseDouble(String.valueOf(map.get("roleID"))));
                                }
                                appContext.setLargeCacheEnabled(inviteCodeCode == 1);
                                // Written on every successful sync, including the zero defaults
                                // for any field the reply left out.
                                userDataDb.saveUserData(currentId, msgCount, used, cloudSpace, inviteCodeCode, vipEndTime, email);
                                personalDb.updateSourceType(sourceType, appContext.getUserId());
                                // A missing departCode compares as "" and so also counts as a
                                // change whenever a non-empty code is stored. The department sync
                                // is started before the new code is saved.
                                if (!departCode.equals(personalDb.getUser(appContext.getUserId()).getDepartCode())) {
                                    ContractService.startDepartmentSync(appContext);
                                    personalDb.updateDepartCode(appContext.getUserId(), departCode);
                                }
                                // Written only when the parsed role id differs from the stored
                                // type; a reply with no roleID therefore writes 1 whenever the
                                // stored type is different.
                                if (roleId != personalDb.getUser(appContext.getUserId()).getType()) {
                                    personalDb.updateRoleId(appContext.getUserId(), roleId);
                                }
                            }
                        }
                        // The result is passed on unchanged so the subscriber can judge success
                        // from its error code.
                        return result;
                    }
                })
                .subscribe(
                        result -> {
                            // A "0" reply counts as success even when its value was empty and
                            // nothing was stored.
                            if ("0".equals(result.getErrorCode())) {
                                if (callback != null) callback.onSuccess();
                            } else {
                                if (callback != null) callback.onError("syncSettingInfo failed for empty json");
                                Logger.e(result.getErrorMsg());
                            }
                        }, e -> {
                            // Also receives exceptions thrown in the map step, such as a
                            // non-numeric field failing Double.valueOf.
                            if (callback != null) callback.onError(e.getMessage());
                            Logger.e(e.getMessage());
                        }
                );
    }


    /**
     * Returns what PersonalDb.getPrivateKey holds for the id.
     */
    public String getUserDepartment(long currentId) {
        return personalDb.getPrivateKey(currentId);
    }

    /**
     * Stores the second argument through updateLastUpdateTime.
     */
    public void setInviteCodeStatus(long currentId, long isHideAddress) {
        personalDb.updateLastUpdateTime(currentId, isHideAddress);
    }

    /**
     * The given string is written through updateBasePassword for this user.
     */
    public void updateUserEmail(long currentId, String publicKey) {
        personalDb.updateBasePassword(currentId, publicKey);
    }

    public void saveGuests(Map<Long, String> guests) {
        // Replaces guest data from the map of user id to string in a single GuestDb call.
        guestDb.updateRandomKeys(guests);
    }

    public void updateUser(UserBean user) {
        // Writes only the brief form of the user; loadUserFromServer reaches the same write
        // through the singleton.
        personalDb.saveUserBrief(user);
    }

    /**
     * The secret CloudPresenterImpl wraps and unwraps cloud file keys with: the one the other
     * readers of those keys (CloudOPenFilePresenterImpl, CloudSearchActivity, the safebox's copies
     * made by CloudToSafe) take from getUserName.
     */
    public String getNickName(long userId) {
        return getUserName(userId);
    }

    /**
     * The points are part of the setting info, so they are synced with it.
     */
    public Subscription syncIntegral(ICallBack callback) {
        return syncSettingInfo(callback);
    }

    public void updateNickname(long currentId, String nickname) {
        personalDb.updateNickName(currentId, nickname);
    }

    public void updateTel(long currentId, String mobile) {
        personalDb.updateMobileNo(currentId, mobile);
    }

    public void updateVipState(long currentId, int isHideTel) {
        personalDb.updateIsHideTel(currentId, isHideTel);
    }

    public void updateDepartment(long currentId, String departCode) {
        // The given department code is written through updateAvatar.
        personalDb.updateAvatar(currentId, departCode);
    }

    public String getEcertPubkey(long currentId) {
        return personalDb.getPublicKey(currentId);
    }

    /**
     * True only when PersonalDb counts at least one active contact row for the pair.
     */
    public boolean hasRelation(long loggedInUserId, long currentUserId) {
        return personalDb.countActiveContacts(loggedInUserId, currentUserId) > 0;
    }

    public long getRelationCount(long loggedInUserId, long currentUserId) {
        // Returns the value of getContactId for the pair.
        return personalDb.getContactId(loggedInUserId, currentUserId);
    }

    public String getGuestName(long currentId) {
        return guestDb.queryVisitPwd(currentId);
    }

    public String getGuestPhone(long currentId) {
        return guestDb.querySupperPwd(currentId);
    }

    public void deleteGuest(long targetId) {
        guestDb.clearGesture(targetId);
    }

    public int updateVisitPwd(String name, long targetId) {
        return guestDb.updateVisitPwd(name, targetId);
    }

    /**
     * Returns the int result of UserDataDB.updateCloudSpace.
     */
    public int saveCloudSpace(long currentId, long fromUid, long toUid) {
        return userDataDb.updateCloudSpace(currentId, fromUid, toUid);
    }

    public long[] getUserDataIds(long currentId) {
        // Same store call as getCloudSpace, so both return the same array.
        return userDataDb.getCloudSpace(currentId);
    }

    /**
     * {used, total} cloud space as last saved for the user.
     */
    public long[] getCloudSpace(long currentId) {
        return userDataDb.getCloudSpace(currentId);
    }

    public void setUserDataValue(long currentId, long msgLastTime) {
        userDataDb.setInviteTotal(currentId, msgLastTime);
    }

    /**
     * Writes the USED invite-code state either way: it inserts a fresh row with zeros when the
     * user has none, and otherwise updates only the flag.
     */
    public void resetInviteCode(long currentId) {
        if (userDataDb.getUserDataCount(currentId) == 0) {
            userDataDb.insertUserData(currentId, EnumType.InviteCode.USED.code, 0, 0L, 0L, 0L, 0L);
        } else {
            userDataDb.setUsedFlag(currentId, EnumType.InviteCode.USED.code);
        }
    }

    /**
     * Each of the three timestamps is seeded with createdAt only while it is still 0. For example,
     * with createdAt 1000, a message time of 0 becomes 1000 while a group time of 500 stays 500.
     */
    public void fillUserData(long currentId, long createdAt) {
        if (userDataDb.getMsgLastTime(currentId) == 0)
            userDataDb.setMsgLastTime(currentId, createdAt);

        if (userDataDb.getGroupMsgLastTime(currentId) == 0)
            userDataDb.setGroupMsgLastTime(currentId, createdAt);

        if (userDataDb.getMaxNoticeMsgTime(currentId) == 0)
            userDataDb.setMaxNoticeMsgTime(currentId, createdAt);
    }

    public void updateUserData(long sourceId, long msgLastTime) {
        // Overwrites the group message time for sourceId unconditionally, unlike the seeding in
        // fillUserData.
        userDataDb.setGroupMsgLastTime(sourceId, msgLastTime);
    }
}
