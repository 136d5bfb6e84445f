/*
 * Parses group replies. parseResult unwraps the errCode/errMessage envelope and, on code "0",
 * passes the data field to parseList. parseList accepts either an array of group objects or one
 * bare object, feeds each to parseGroup, and records the relation IDs of the groups it kept as a
 * comma-separated string. The error code is set on whichever list parseResult returns.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.Context;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendCircleGroupList extends BaseBean{

    /**
     * Comma-separated relation IDs of the parsed groups, in the order they were added.
     */
    private String groupIds = "";

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    private List<FriendCircleGroup> groups = new ArrayList<>();

    public List<FriendCircleGroup> getGroups() {
        return groups;
    }

    public FriendCircleGroupList() {

    }

    /**
     * A null map returns an empty list with no error code, and a missing errCode makes the equals
     * call throw NullPointerException. checkResult receives every parsed envelope before the code
     * is tested.
     */
    public static FriendCircleGroupList parseResult(Context context, String json) {
        FriendCircleGroupList friendGroupList = new FriendCircleGroupList();
        Map<String, Object> objectMap = JsonUtil.json2Map(json);
        if (objectMap != null) {
            String errCode = (String) objectMap.get("errCode");
            checkResult(context, errCode, (String) objectMap.get("errMessage"));
            if (errCode.equals("0")) {
                String groupJson = JsonUtil.object2Json(objectMap.get("data"));
                if (StringUtils.isNotEmpty(groupJson)) {
                    // The parsed list replaces the empty instance, so the error code set below
                    // lands on it; empty data leaves the empty list, which still gets code "0".
                    friendGroupList = FriendCircleGroupList.parseList(groupJson);
                }
            } else {
                friendGroupList.setErrorMsg((String) objectMap.get("errMessage"));
            }
            friendGroupList.setErrorCode(errCode);
            objectMap.clear();
        }
        return friendGroupList;
    }

    public static FriendCircleGroupList parseList(String json) {
        FriendCircleGroupList groupList = new FriendCircleGroupList();
        if (StringUtils.isNotEmpty(json)) {
            List<Object> objectList = JsonUtil.json2List(json);
            StringBuilder builder = new StringBuilder();
            // A null or empty array result sends the whole text to parseGroup as one object, so a
            // reply whose data is a single group still yields a one-element list.
            if (objectList != null && objectList.size() > 0) {
                for (Object obj : objectList) {
                    FriendCircleGroup group = FriendCircleGroupList.parseGroup(JsonUtil.object2Json(obj));
                    // Elements that parseGroup rejects are skipped and add no ID.
                    if (group != null) {
                        builder.append(group.getRelationId());
                        // A comma follows every ID and the last one is cut off below, so IDs 3 and
                        // 8 give "3,8," and then "3,8".
                        builder.append(",");
                        groupList.getGroups().add(group);
                    }
                }
                if (builder.length() > 0)
                    builder.setLength(builder.length() - 1);
            } else {
                FriendCircleGroup group = parseGroup(json);
                if (group != null) {
                    builder.append(group.getRelationId());
                    groupList.setGroupIds(builder.toString());
                    groupList.getGroups().add(group);
                }
            }
            groupList.setGroupIds(builder.toString());
        }
        return groupList;
    }

    /**
     * Returns null for empty text or when json2Map yields null. Otherwise it returns a group whose
     * fields are set only for keys that are present and non-null; the rest keep the
     * FriendCircleGroup defaults. Numeric keys are cast to double, which requires them to be
     * parsed as Double, then truncated to long or int, so 12.0 gives 12.
     */
    public static FriendCircleGroup parseGroup(String content) {
        FriendCircleGroup group = null;
        if (StringUtils.isNotEmpty(content)) {
            group = new FriendCircleGroup();
            Map<String, Object> objectMap = JsonUtil.json2Map(content);
            if (objectMap == null) {
                return null;
            }
            if (objectMap.get("relationID") != null) {
                group.setRelationId((long)((double)objectMap.get("relationID")));
            }
            if (objectMap.get("createTime") != null) {
                group.setCreateTime(((long)((double)objectMap.get("createTime"))));
            }
            if (objectMap.get("updateTime") != null) {
                group.setUpdateTime(((long)((double)objectMap.get("updateTime"))));
            }
            if (objectMap.get("groupID") != null) {
                group.setGroupId(((long)((double)objectMap.get("groupID"))));
            }
            if (objectMap.get("createUserID") != null) {
                group.setCreateUserId(((long)((double)objectMap.get("createUserID"))));
            }
            if (objectMap.get("groupName") != null) {
                group.setGroupName((String) objectMap.get("groupName"));
            }
            if (objectMap.get("groupAvatar") != null) {
                group.setGroupAvatar((String) objectMap.get("groupAvatar"));
            }
            if (objectMap.get("pubkey") != null) {
                group.setPubKey(((String) objectMap.get("pubkey")));
            }
            if (objectMap.get("mark") != null) {
                group.setMark(((String) objectMap.get("mark")));
            }
            if (objectMap.get("createUsername") != null) {
                group.setCreateUsername((String) objectMap.get("createUsername"));
            }
            if (objectMap.get("createNickname") != null) {
                group.setCreateNickname((String) objectMap.get("createNickname"));
            }
            if (objectMap.get("createMark") != null) {
                group.setCreateMark(((String) objectMap.get("createMark")));
            }
            if (objectMap.get("createAvatar") != null) {
                group.setCreateAvatar((String) objectMap.get("createAvatar"));
            }
            if (objectMap.get("isPush") != null) {
                group.setPushFlag((int)((double)objectMap.get("isPush")));
            }
            if (objectMap.get("isDelete") != null) {
                group.setDeleteFlag((int)((double)objectMap.get("isDelete")));
            }
            if (objectMap.get("isDepart") != null) {
                group.setDepartFlag((int) ((double) objectMap.get("isDepart")));
            }
            if (objectMap.get("identity") != null) {
                group.setIdentity((int)((double)objectMap.get("identity")));
            }
            if (objectMap.get("maxPerson") != null) {
                group.setMaxPerson(((int)(double)objectMap.get("maxPerson")));
            }
            if (objectMap.get("nowPerson") != null) {
                group.setNowPerson((int)(double)objectMap.get("nowPerson"));
            }
            if (objectMap.get("spaceSize") != null) {
                group.setSpaceSize(((long)((double)objectMap.get("spaceSize"))));
            }
            if (objectMap.get("usedSize") != null) {
                group.setUsedSize((long)((double)objectMap.get("usedSize")));
            }
            if (objectMap.get("joinWay") != null) {
                group.setJoinWay((int)((double)objectMap.get("joinWay")));
            }
            return group;
        }
        return group;
    }
}
