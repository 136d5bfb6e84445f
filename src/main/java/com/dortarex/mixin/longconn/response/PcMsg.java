/*
 * Reads PC-related server notices from a ResponseMsg whose data is a Gson LinkedTreeMap,
 * recognising four key sets: contactID, friendID with mark, isCustomer, and mdEcert. Each
 * recognised set builds its own PcMsg that holds just that set's fields.
 */
package com.dortarex.mixin.longconn.response;

import com.google.gson.internal.LinkedTreeMap;
import com.dortarex.mixin.utils.LogUtil;

/**
 * Description： 服务器发送的PC端相关消息
 */

public class PcMsg extends MinaResponse {
    private String contactID;
    private String friendID;
    private String mark;
    private int isCustomer;
    /**
     * Defaults to the empty string, so an object built from any other key set returns "" rather
     * than null from getEcert.
     */
    private String ecert = "";

    /**
     * The checks run in a fixed order, and each match replaces pcMsg with a new object, so only
     * the last matching key set survives. For example, data with both contactID and mdEcert
     * returns an object holding only ecert. If no key matches, the result is null.
     */
    public static PcMsg responseMsgToObject(ResponseMsg msg) {
        PcMsg pcMsg = null;
        try {
            LinkedTreeMap linkedTreeMap = (LinkedTreeMap) msg.getData();

            // 如果包含contactID
            if(linkedTreeMap.containsKey("contactID")){
                pcMsg = new PcMsg();
                // A value that is not a String makes this cast throw; the catch then logs and
                // returns the object just created, without contactID.
                String contactID = (String) linkedTreeMap.get("contactID");
                pcMsg.setContactID(contactID);
            }
            // 如果包含friendID
            if(linkedTreeMap.containsKey("friendID") && linkedTreeMap.containsKey("mark")){
                pcMsg = new PcMsg();
                String friendID = (String) linkedTreeMap.get("friendID");
                String mark = (String) linkedTreeMap.get("mark");
                pcMsg.setFriendID(friendID);
                pcMsg.setMark(mark);
            }
            // 判断当前用户是客户
            if (linkedTreeMap.containsKey("isCustomer")){

                pcMsg = new PcMsg();
                // Throws ClassCastException if the map holds a value that is not a Number. That
                // lands in the catch and returns the new pcMsg without isCustomer.
                int isCustomer = ((Number) linkedTreeMap.get("isCustomer")).intValue();
                pcMsg.setCustomer(isCustomer);
            }
            // 认证公钥
            if (linkedTreeMap.containsKey("mdEcert")){

                pcMsg = new PcMsg();
                String ecert = (String) linkedTreeMap.get("mdEcert");
                pcMsg.setEcert(ecert);
            }
        } catch (Exception e) {
            LogUtil.logError("dds_error", msg.getData().toString(), "PcMsg");
        }
        return pcMsg;
    }

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getFriendID() {
        return friendID;
    }

    public void setFriendID(String friendID) {
        this.friendID = friendID;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int isCustomer() {
        return isCustomer;
    }

    public void setCustomer(int customer) {
        isCustomer = customer;
    }

    public String getEcert() {
        return ecert;
    }

    public void setEcert(String ecert) {
        this.ecert = ecert;
    }
}
