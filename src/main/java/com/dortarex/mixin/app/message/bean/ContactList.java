/*
 * Turns a server contact-list response into two parallel lists, contacts and users, where the
 * entries at each index come from the same JSON object. parseResponse checks the envelope's
 * errCode and errMessage through checkResult, and only on errCode "0" hands the re-serialized data
 * to parseList. parseList copies each known key into a Contact, a UserBean or both, leaving absent
 * keys at the beans' defaults.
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

/**
 * 通讯录联系人集合实体
 */
public class ContactList extends BaseBean {

    private List<Contact> contacts = new ArrayList<>();
    private List<UserBean> users = new ArrayList<>();

    public List<Contact> getContacts() {
        return contacts;
    }

    public List<UserBean> getUsers() {
        return users;
    }

    /**
     * 数据校验(解析成实体)
     */
    public static ContactList parseResponse(Context context, String json) {
        ContactList contactList = new ContactList();
        Map<String, Object> objectMap = JsonUtil.json2Map(json);
        // A response that does not parse as a map yields an empty list with neither error code nor
        // message set.
        if (objectMap != null) {
            String errCode = (String) objectMap.get("errCode");
            String errMessage = (String) objectMap.get("errMessage");
            checkResult(context, errCode, errMessage);
            // Only the success path records errCode; a failure stores the errMessage text alone.
            if ("0".equals(errCode)) {
                // The data value is serialized back to JSON text so parseList can read it as an
                // array; empty text keeps the empty list created above, which still receives the
                // success code.
                String data = JsonUtil.object2Json(objectMap.get("data"));
                if (StringUtils.isNotEmpty(data)) {
                    contactList = parseList(data);
                }
                contactList.setErrorCode(errCode);
            } else {
                contactList.setErrorMsg((String) objectMap.get("errMessage"));
            }
            objectMap.clear();
        }
        return contactList;
    }

    /**
     * 将json转为实体类
     *
     * @param data json
     */
    public static ContactList parseList(String data) {
        ContactList contactList = new ContactList();
        if (StringUtils.isNotEmpty(data)) {
            // Each element is serialized again and reparsed into its own map before its keys are
            // read.
            List<Object> objectList = JsonUtil.json2List(data);
            for (int i = 0; i < objectList.size(); i++) {
                Map<String, Object> objectMap = JsonUtil.json2Map(JsonUtil.object2Json(objectList.get(i)));
                Contact contact = new Contact();
                UserBean userBean = new UserBean();
                // Numeric values are read as Double and cast to long or int, dropping any
                // fraction, so contactID 1024.0 becomes 1024; a value of any other type fails the
                // cast with ClassCastException.
                if (objectMap.get("contactID") != null) {
                    contact.setContactId((long) ((Double) objectMap.get("contactID")).doubleValue());
                }
                if (objectMap.get("username") != null) {
                    contact.setUsername((String) objectMap.get("username"));
                    userBean.setUsername((String) objectMap.get("username"));
                }
                if (objectMap.get("nickname") != null) {
                    userBean.setNickname((String) objectMap.get("nickname"));
                    contact.setNickname((String) objectMap.get("nickname"));
                }
                if (objectMap.get("mark") != null) {
                    contact.setMark((String) objectMap.get("mark"));
                }
                if (objectMap.get("avatar") != null) {
                    contact.setAvatar((String) objectMap.get("avatar"));
                    userBean.setAvatar((String) objectMap.get("avatar"));
                }
                // friendID fills both the contact's friendId and the user's userId.
                if (objectMap.get("friendID") != null) {
                    contact.setFriendId((long) ((Double) objectMap.get("friendID")).doubleValue());
                    userBean.setUserId((long) ((Double) objectMap.get("friendID")).doubleValue());
                }
                if (objectMap.get("status") != null) {
                    contact.setStatus((String) objectMap.get("status"));
                    userBean.setStatus((String) objectMap.get("status"));
                }
                if (objectMap.get("identity") != null) {
                    contact.setIdentity((int) ((Double) objectMap.get("identity")).doubleValue());
                }
                if (objectMap.get("ecertPubkey") != null) {
                    contact.setPublicKey((String) objectMap.get("ecertPubkey"));
                    userBean.setEcertPubkey((String) objectMap.get("ecertPubkey"));
                }
                if (objectMap.get("localIp") != null) {
                    contact.setLocalIp((String) objectMap.get("localIp"));
                }
                // isSameIp and online map 1 to true and any other number to false; an absent key
                // leaves the Contact default of true.
                if (objectMap.get("isSameIp") != null) {
                    int isSameIp = (int) ((Double) objectMap.get("isSameIp")).doubleValue();
                    if (isSameIp == 1) {
                        contact.setSameIp(true);
                    } else {
                        contact.setSameIp(false);
                    }
                }
                if (objectMap.get("online") != null) {
                    int online = (int) ((Double) objectMap.get("online")).doubleValue();
                    if (online == 1) {
                        contact.setOnline(true);
                    } else {
                        contact.setOnline(false);
                    }
                }
                // departID becomes the UserBean type and sortFlag its mode; neither reaches the
                // Contact.
                if (objectMap.get("departID") != null) {
                    userBean.setType((int) ((Double) objectMap.get("departID")).doubleValue());
                }
                if (objectMap.get("departCode") != null) {
                    userBean.setDepartCode((String) objectMap.get("departCode"));
                }
                if (objectMap.get("updateTime") != null) {
                    contact.setUpdateTime((long) ((Double) objectMap.get("updateTime")).doubleValue());
                }
                if (objectMap.get("sortFlag") != null) {
                    userBean.setMode((int) ((Double) objectMap.get("sortFlag")).doubleValue());
                }
                // isDelete 1 marks the contact deleted and sets the same boolean as the user's
                // verified flag; any other value sets both false.
                if (objectMap.get("isDelete") != null) {
                    int isDelete = (int) ((Double) objectMap.get("isDelete")).doubleValue();
                    boolean delete = isDelete == 1;
                    contact.setDeleted(delete);
                    userBean.setVerified(delete);
                }
                contactList.getContacts().add(contact);
                contactList.getUsers().add(userBean);
                objectMap.clear();
            }
        }
        return contactList;
    }
}
