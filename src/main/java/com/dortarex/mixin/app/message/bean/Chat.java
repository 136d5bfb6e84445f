/*
 * Holds the data one chat-screen row needs (text, body, media links, local path, timestamps,
 * unread count, read flag, status and peer display details) as a plain serializable bean. Its
 * natural order comes from compareTo, which casts the argument to Chat and delegates to
 * compareByTime, so sorting a list of Chat puts the highest sequence first. The static buildKey
 * and parseSecondId helpers write and read a two-part key joined by an underscore, and
 * parseSecondId returns the part after it.
 */
package com.dortarex.mixin.app.message.bean;

import android.text.TextUtils;

import com.dortarex.mixin.config.EnumType;

import java.io.Serializable;

/**
 * 聊天界面用到的Bean
 */
public class Chat implements Serializable, Comparable {
    private short flag;
    private String sender;
    /**
     * String fields start as empty strings rather than null; the full constructor overwrites them
     * with whatever it is passed, null included.
     */
    private String content = "";
    private int chatType = EnumType.CHATTYPE.DEFAULT.code; // 聊天类型
    private int viewType = 1;
    private long time;
    private long createTime;
    private long modifyTime;
    private int unreadCount; // 未读消息的数目
    /**
     * compareByTime reads only this field, so rows with equal sequence compare as equal whatever
     * their time fields hold.
     */
    private long sequence; // 消息序列号，用于排序
    private String fileName; // 文件名
    private String body = "";
    private long fileSize = 0;
    private String title = ""; // 标题
    private String subtitle = ""; // 副标题
    private String url = "";
    private String thumbnail = ""; // 小图
    private String cover = ""; // 封面
    private String hash = "";
    /**
     * New chats default to the text message type and the DEFAULT chat type until a setter changes
     * them.
     */
    private String type = EnumType.MessageType.TEXT.code;
    private boolean enabled = true;
    private String path = ""; // 本地路径
    private String remark = ""; // 备注
    private String quoteText; // 引用消息
    private String tag = ""; // 此消息标记
    private boolean read = false; // 此消息是否已读

    private String mediaUrl = "";

    private int status;

    private long lastTime;

    private String extraData;

    /** The contact row of a person chat; -1 when the peer is not a contact. */
    private long contactId;

    /** Whether the peer is shown by remark name and remark account. */
    private boolean remarkAlias;

    private String remarkAccount = "";

    /** A locally cached avatar file of the peer, used before the remote one. */
    private String localAvatar = "";

    /** Thumbnail shown while the avatar loads. */
    private String avatarKey = "";

    /**
     * Any non-Chat argument fails with ClassCastException; a null argument passes the cast,
     * reaches compareByTime and yields -1.
     */
    @Override
    public int compareTo(Object another) {
        return compareByTime((Chat) another);
    }

    public Chat() {
    }

    /**
     * Sets fourteen fields from its arguments; sequence, type, sender, fileName and the remaining
     * fields keep their declared defaults.
     */
    public Chat(String content, long time, long createTime, long modifyTime, String body, String title, String url, String thumbnail, String cover, String mediaUrl, String hash, String path, String remark, int chatType) {
        this.content = content;
        this.time =  time;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.body = body;
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
        this.mediaUrl = mediaUrl;
        this.cover = cover;
        this.hash = hash;
        this.path = path;
        this.remark = remark;
        this.chatType = chatType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 对方id和自己id拼接
     */
    public static String buildKey(long uId, long friendId) {
        // Joins the two ids with an underscore: buildKey(12, 34) gives "12_34", and a negative id
        // keeps its minus sign, as in "3_-5".
        StringBuilder buffer = new StringBuilder();
        buffer.append(uId);
        buffer.append("_");
        buffer.append(friendId);
        return buffer.toString();
    }

    public static String parseSecondId(String key) {
        // Null or empty keys give an empty string, never null.
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // split drops trailing empty parts, so "12_" yields one part and "a_b_c" yields three;
        // only exactly two parts succeed, giving "34" for "12_34" and "-5" for "3_-5", while the
        // other cases return "".
        String[] s = key.split("_");
        if (s.length == 2) {
            return s[1];
        }
        return "";
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getBody() {
        return body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * Orders by descending sequence: with this at 5 and the other at 9 it returns 1, placing this
     * after; equal sequences return 0; a greater sequence or a null argument returns -1, placing
     * this first.
     */
    public int compareByTime(Chat chat) {
        if (chat != null) {
            if (getSequence() < chat.getSequence()) {
                return 1;
            } else if (getSequence() == chat.getSequence()) {
                return 0;
            }
        }
        return -1;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void setQuoteText(String quoteText) {
        this.quoteText = quoteText;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean isRemarkAlias() {
        return remarkAlias;
    }

    public String getRemarkAccount() {
        return remarkAccount;
    }

    public boolean hasLocalAvatar() {
        // localAvatar starts as an empty string, so this is false until the field holds non-empty
        // text; TextUtils.isEmpty also treats null as empty.
        return !TextUtils.isEmpty(localAvatar);
    }

    public String getLocalAvatar() {
        return localAvatar;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    /** MessageService marks a group chat whose messages mention the user with status 1. */
    public int getAtCount() {
        // Reads the same status field as getStatus, so setStatus changes both results.
        return status;
    }
}
