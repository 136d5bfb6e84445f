/*
 * Parses a server response listing friend contacts into two parallel lists, one of NewFriend and
 * one of UserBean, where index i of each comes from the same JSON entry. fromResponse unwraps the
 * errCode/errMessage/data envelope and hands the data array to fromFriendsJson, which reads each
 * entry's fields one by one. It also builds a comma-joined string of the contact ids it saw.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.Context;

import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewFriendList extends BaseBean {
    private String friendIds = "";
    private List<NewFriend> friends = new ArrayList<NewFriend>();
    /**
     * Filled in step with friends, so users.get(i) and friends.get(i) describe the same entry.
     */
    private List<UserBean> users=new ArrayList<UserBean>();

    /**
     * checkResult runs before the code is tested, so BaseBean sees every error code. On errCode
     * "0" with non-empty data, the result is replaced by the parsed list and then stamped with the
     * code. On "0" with empty data, an empty list carries the code. Otherwise only the error
     * message is set. When the JSON does not parse to a map, a blank list is returned.
     */
    public static NewFriendList fromResponse(Context context, String json){
        NewFriendList friendList = new NewFriendList();

        Map<String, Object> map = JsonUtil.json2Map(json);
        if(map!=null){
            String errCode = (String)map.get("errCode");
            String errMsg = (String)map.get("errMessage");
            checkResult(context, errCode, errMsg);

            if(errCode.equals("0")){ // errCode=0: 表示执行成功
                String data = JsonUtil.object2Json(map.get("data"));
                if(StringUtils.isNotEmpty(data)){
                    // Replaces the blank instance, which is why the error code is set after this
                    // line and not before it.
                    friendList = fromFriendsJson(data);
                }
                friendList.setErrorCode(errCode);
            }else{
                friendList.setErrorMsg((String)map.get("errMessage"));
            }
            map.clear();
        }
        return friendList;
    }

    public List<UserBean> getUsers() {
        return users;
    }

    public List<NewFriend> getFriends() {
        return friends;
    }

    public void setFriendIds(String friendIds) {
        this.friendIds = friendIds;
    }

    /**
     * Each array element is turned back into JSON and then into a map. A key that is absent or
     * null leaves the matching field at its default. Numeric values are read as Double and
     * truncated to long or int, so contactID 12.0 becomes id 12.
     */
    public static NewFriendList fromFriendsJson(String json){
        NewFriendList friendList = new NewFriendList();

        if(StringUtils.isNotEmpty(json)){
            StringBuffer ids = new StringBuffer();

            List<Object> list = JsonUtil.json2List(json);
            for(int i=0; i< list.size(); i++){
                String listStr = JsonUtil.object2Json(list.get(i));
                Map<String, Object> map = JsonUtil.json2Map(listStr);

                NewFriend friend = new NewFriend();
                UserBean user=new UserBean();

                if(map.get("contactID")!=null){
                    friend.setId((long)(double)((Double)map.get("contactID")));
                }
                if(map.get("username")!=null){
                    user.setUsername((String)map.get("username"));
                }
                if(map.get("nickname")!=null){
                    user.setNickname((String)map.get("nickname"));
                }
                if(map.get("avatar")!=null){
                    user.setAvatar((String)map.get("avatar"));
                }
                // The same friendID is used both as the friend's account id and as the user's
                // userId, which links the two list entries.
                if(map.get("friendID")!=null){
                    long userId=(long)(double)((Double)map.get("friendID"));
                    friend.setAccountId(userId);
                    user.setUserId(userId);
                }
                // The keys map onto different names: "status" goes to mark, "identity" to status,
                // and "attach" to the friend's username.
                if(map.get("status")!=null){
                    friend.setMark((String)map.get("status"));
                }
                if(map.get("identity")!=null){
                    friend.setStatus((int)(double)((Double)map.get("identity")));
                }
                if(map.get("attach")!=null){
                    friend.setUsername((String)map.get("attach"));
                }

                // Only ids above zero are joined into the string, so contact ids 5 and 9 give
                // "5,9". The comma is skipped after the last array element.
                long friendId = friend.getId();
                if(friendId>0){
                    ids.append(friendId);
                    if(i != (list.size()-1)){
                        ids.append(",");
                    }
                }
                // Called on every pass, so the stored value is whatever ids holds after the final
                // element.
                friendList.setFriendIds(ids.toString());
                friendList.getFriends().add(friend);
                friendList.getUsers().add(user);
                map.clear();
            }
        }
        return friendList;
    }


}
