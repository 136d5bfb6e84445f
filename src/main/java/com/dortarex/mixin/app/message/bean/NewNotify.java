/*
 * Holds one notification record as a plain mutable bean whose private fields are read and written
 * only through their own getters and setters, with no validation, shared state or required call
 * order. Code, desc, tag and remark start non-null: code as "0" and the other three as empty
 * strings. Every other String starts null and every number starts at 0 until set.
 */
package com.dortarex.mixin.app.message.bean;

public class NewNotify {

    /**
     * Callers that never set code get "0" back, not null; setCode(null) replaces this default with
     * null because the setter stores its argument unchanged.
     */
    private String code = "0";
    private String desc = "";
    private long createTime; //创建时间
    private long updateTime; // 更新时间
    private String title; // 标题
    private String content; // 内容
    private int type; // 类型
    private long receiverId; // 接收者ID
    private long senderId; // 发送者ID
    /**
     * Nothing here links notifyId, total and count to each other, so count can be set above total
     * without any check.
     */
    private long notifyId;
    private long total;
    private long count;
    private int level; //优先级
    private String tag = ""; // 标签
    private String remark = ""; //备注
    private int state; //状态
    private String extra;
    private String senderName; //发送者名称
    private String senderAvatar; //发送者头像
    private String fileName;

    /**
     * These ids are primitive longs defaulting to 0, so an unset id reads the same as an id
     * explicitly set to 0.
     */
    private long groupId;
    private long fromUserId;
    private long toUserId;
    private String url;
    private int flag;
    private long lastTime;
    private String subtitle;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * type, receiverId, senderId, extra, toUserId, url, lastTime and subtitle have only setters in
     * this class: a value stored through them stays in its field, but no method here returns it.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(long notifyId) {
        this.notifyId = notifyId;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Passing null here replaces the empty-string default, so getTag can then return null.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * flag, like level and state, is an int with no range check; when never set, getFlag returns
     * 0.
     */
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Like the other setter-only fields, a stored subtitle is kept but never returned by any
     * method of this class.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
