/*
 * Parses the group notification reply into one flat list. On code "0", parseResult reads the data
 * object's "apply" array through parseApplies and its "notice" array through parseNotices. It
 * appends the applications first and the notices after. Each parser tags its entries with type 1
 * or 2, so readers can tell them apart in the shared list.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendCircleInfoList extends BaseBean {

    private List<FriendCircleInfo> infos = new ArrayList<>();

    public FriendCircleInfoList() {

    }

    public List<FriendCircleInfo> getInfos() {
        return infos;
    }

    /**
     * A null map returns an empty list without an error code, and a missing errCode makes the
     * equals call throw NullPointerException; checkResult sees every parsed envelope first.
     */
    public static FriendCircleInfoList parseResult(AppContext context, String content) {
        FriendCircleInfoList friendInfoList = new FriendCircleInfoList();
        Map<String, Object> objectMap = JsonUtil.json2Map(content);
        if (objectMap != null) {
            String errCode = (String) objectMap.get("errCode");
            checkResult(context, errCode, (String) objectMap.get("errMessage"));
            if (errCode.equals("0")) {
                String json = JsonUtil.object2Json(objectMap.get("data"));
                if (StringUtils.isNotEmpty(json)) {
                    Map<String, Object> dataMap = JsonUtil.json2Map(json);
                    // If data does not parse as an object, the list stays empty but still gets
                    // code "0".
                    if (dataMap != null) {
                        String applyJson = JsonUtil.object2Json(dataMap.get("apply"));
                        if (StringUtils.isNotEmpty(applyJson)){
                            // Order is fixed here: with two applications and one notice, infos
                            // holds type 1 at indexes 0 and 1 and type 2 at index 2.
                            List<FriendCircleInfo> infoList = parseApplies(applyJson);
                            friendInfoList.getInfos().addAll(infoList);
                        }

                        String noticeJson = JsonUtil.object2Json(dataMap.get("notice"));
                        if (StringUtils.isNotEmpty(noticeJson)){
                            List<FriendCircleInfo> infoList = parseNotices(noticeJson);
                            friendInfoList.getInfos().addAll(infoList);
                        }
                    }
                }
            } else {
                friendInfoList.setErrorMsg((String) objectMap.get("errMessage"));
            }
            friendInfoList.setErrorCode(errCode);
            objectMap.clear();
        }
        return friendInfoList;
    }

    /**
     * Expects an array of application objects. Each element is re-serialised, parsed as a map and
     * has its present keys copied; absent keys leave the FriendCircleInfo defaults. Numeric IDs
     * are cast from double, which requires them to be parsed as Double.
     */
    public static List<FriendCircleInfo> parseApplies(String content) {
        List<FriendCircleInfo> friendInfoList = new ArrayList<>();
        if (StringUtils.isNotEmpty(content)) {
            List<Object> objectList = JsonUtil.json2List(content);
            for (int i = 0; i < objectList.size(); i++) {
                Map<String, Object> objectMap = JsonUtil.json2Map(JsonUtil.object2Json(objectList.get(i)));
                FriendCircleInfo info = new FriendCircleInfo();
                if (objectMap.get("applyID") != null) {
                    info.setApplyId(((long)(double)objectMap.get("applyID")));
                }
                if (objectMap.get("createTime") != null) {
                    info.setCreateTime(((long)(double)objectMap.get("createTime")));
                }
                if (objectMap.get("groupID") != null) {
                    info.setGroupId(((long)(double)objectMap.get("groupID")));
                }
                if (objectMap.get("inviteID")!= null) {
                    info.setInviteId((long)(double)objectMap.get("inviteID"));
                }
                if (objectMap.get("groupName") != null) {
                    info.setGroupName((String)objectMap.get("groupName"));
                }
                if (objectMap.get("groupAvatar") != null) {
                    info.setGroupAvatar((String)objectMap.get("groupAvatar"));
                }
                if (objectMap.get("inviteUsername") != null) {
                    info.setInviteUsername((String)objectMap.get("inviteUsername"));
                }
                if (objectMap.get("inviteNickname") != null) {
                    info.setInviteNickname((String)objectMap.get("inviteNickname"));
                }
                if (objectMap.get("inviteAvatar") != null) {
                    info.setInviteAvatar((String)objectMap.get("inviteAvatar"));
                }
                if (objectMap.get("accountUsername") != null) {
                    info.setUsername((String)objectMap.get("accountUsername"));
                }
                if (objectMap.get("accountNickname") != null) {
                    info.setNickname((String)objectMap.get("accountNickname"));
                }
                if (objectMap.get("accountAvatar") != null) {
                    info.setAvatar((String)objectMap.get("accountAvatar"));
                }
                if (objectMap.get("accountID") != null) {
                    // accountID goes through String.valueOf and Double.parseDouble, so it accepts
                    // a numeric string as well as a number: "42" and 42.0 both give 42, and a
                    // non-numeric value throws NumberFormatException.
                    info.setActorId((long) Double.parseDouble(String.valueOf(objectMap.get("accountID"))));
                }
                // Set after the fields, so every application carries type 1 whatever keys it had.
                info.setType(1);
                friendInfoList.add(info);
            }
        }
        return friendInfoList;
    }

    /**
     * Same per-element pattern for notices: noticeID, actionID and the action* keys fill the
     * fields, and every entry is tagged type 2 at the end.
     */
    public static List<FriendCircleInfo> parseNotices(String content) {
        List<FriendCircleInfo> friendInfoList = new ArrayList<>();
        if (StringUtils.isNotEmpty(content)) {
            List<Object> objectList = JsonUtil.json2List(content);
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < objectList.size(); i++) {
                Map<String, Object> objectMap = JsonUtil.json2Map(JsonUtil.object2Json(objectList.get(i)));
                FriendCircleInfo info = new FriendCircleInfo();
                if (objectMap.get("noticeID") != null) {
                    info.setNoticeId(((long)(double)objectMap.get("noticeID")));
                }
                if (objectMap.get("createTime") != null) {
                    info.setCreateTime(((long)(double)objectMap.get("createTime")));
                }
                if (objectMap.get("groupID") != null) {
                    info.setGroupId(((long)(double)objectMap.get("groupID")));
                }
                if (objectMap.get("actionID") != null) {
                    info.setActorId((long)(double)objectMap.get("actionID"));
                }
                if (objectMap.get("actionType") != null) {
                    // Truncated to int and then widened to the long field, so 3.7 would be stored
                    // as 3.
                    info.setActionType(((int)(double)objectMap.get("actionType")));
                }
                if (objectMap.get("groupName") != null) {
                    info.setGroupName((String)objectMap.get("groupName"));
                }
                if (objectMap.get("groupAvatar")!= null) {
                    info.setGroupAvatar((String)objectMap.get("groupAvatar"));
                }
                if (objectMap.get("actionUsername") != null) {
                    info.setUsername((String)objectMap.get("actionUsername"));
                }
                if (objectMap.get("actionNickname") != null) {
                    info.setNickname((String)objectMap.get("actionNickname"));
                }
                if (objectMap.get("actionAvatar") != null) {
                    info.setAvatar((String)objectMap.get("actionAvatar"));
                }
                info.setType(2);
                friendInfoList.add(info);
            }
        }
        return friendInfoList;
    }
}
