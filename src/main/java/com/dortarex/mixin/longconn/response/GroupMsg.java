/*
 * Carries one group chat message from the long connection, filled through its setters, and turns
 * it into a MessageBean with dataToMessage. The conversion reads every stored field, widening some
 * ints and writing the numeric type as text. The message is tied to its group by groupID and has
 * no target user. Apart from the conversion, the class only stores and returns values.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.MessageBean;

public class GroupMsg extends MinaResponse {
    private int id;
    private String msgID;           //消息ID
    /**
     * Held as an int, so group ids above 2147483647 cannot be represented here, although the bean
     * takes a long.
     */
    private int groupID;            //群组ID
    private int msgType;            //消息类型 图片、视频、语音
    private String key;             //消息加密密钥
    private String content;         //消息内容
    private long sendTime;          //消息发送时间
    /**
     * Copied as is into the bean, unlike CustomerMsg, which always writes -1.
     */
    private long liveTime;          //消息阅后即焚时间
    private int timeLength;         //语音消息长度
    private int imageWidth;         //图片宽度
    private int imageHeight;        //图片高度
    private int fileSize;           //文件大小
    private int fileType;           //文件类型
    private String fileName;        //文件名
    /**
     * Kept as a single string and copied without parsing or splitting.
     */
    private String atUser;          //@的用户
    private String groupMark;       //群备注
    private long fromID;             //来源用户ID
    private String fromUsername;                 //来源用户username
    private String fromNickname;                 //来源用户昵称
    private String fromAvatar;            //来源用户头像
    private String htmlPath; //图文消息的html路径

    /**
     * data转换为消息实体类
     * @return MessageBean
     */
    public MessageBean dataToMessage(){
        // A fresh bean is created on each call and only reads this object, so calling it twice
        // yields two independent beans with the same values. Every field declared in this class is
        // copied, and no toID is set.
        MessageBean message = new MessageBean();
        message.setId(id);                              //消息ID（数字）
        message.setMsgID(msgID);                           //消息ID
        // Explicit widening to long, so a groupID of 42 is stored as 42L.
        message.setGroupID((long)groupID);                           //群组ID
        message.setFromID(fromID);                          //来源用户ID
        message.setFromUsername(fromUsername);                    //来源用户username
        message.setFromNickname(fromNickname);                    //来源用户昵称
        message.setFromAvatar(fromAvatar);                      //来源用户头像
        message.setContent(content);                         //消息内容
        message.setKey(key);                             //消息加密密钥
        // The type text comes from String.valueOf, so 2 becomes "2".
        message.setMsgType(String.valueOf(msgType));        //消息类型
        // The send time is stored as the bean's sequence number.
        message.setSeqNo(sendTime);                        //消息发送时间
        message.setLiveTime(liveTime);                         //消息阅后即焚的时间
        message.setTimeLength((long) timeLength);                      //语音消息长度
        message.setImageWidth((long) imageWidth);                      //图片宽度
        message.setImageHeight(imageHeight);                     //图片高度
        message.setFileSize((long) fileSize);                       //文件大小
        message.setFileType(fileType);                       //文件类型
        message.setFileName(fileName);                        //文件名
        message.setGroupMark(groupMark);                       //群备注
        message.setAtUser(atUser);                          //@用户
        message.setHtmlPath(htmlPath);
        return message;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getMsgID() {
        return msgID;
    }

    /**
     * Takes an int, which dataToMessage widens to long when copying.
     */
    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * Any value is accepted; dataToMessage hands it to setSeqNo rather than to a send-time setter.
     */
    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    /**
     * Stored unchanged. Zero or negative values are not checked here and reach the bean as given.
     */
    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public void setTimeLength(int timeLength) {
        this.timeLength = timeLength;
    }

    public int getTimeLength() {
        return timeLength;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Expects the whole mention value as one string; no splitting or validation happens in this
     * class.
     */
    public void setAtUser(String atUser) {
        this.atUser = atUser;
    }

    public String getAtUser() {
        return atUser;
    }

    /**
     * Copied to the bean by dataToMessage; an empty or null value is passed through as is.
     */
    public void setGroupMark(String groupMark) {
        this.groupMark = groupMark;
    }

    public String getGroupMark() {
        return groupMark;
    }

    public void setFromID(long fromID) {
        this.fromID = fromID;
    }

    public long getFromID() {
        return fromID;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromNickname(String fromNickname) {
        this.fromNickname = fromNickname;
    }

    public String getFromNickname() {
        return fromNickname;
    }

    public void setFromAvatar(String fromAvatar) {
        this.fromAvatar = fromAvatar;
    }

    public String getFromAvatar() {
        return fromAvatar;
    }
}
