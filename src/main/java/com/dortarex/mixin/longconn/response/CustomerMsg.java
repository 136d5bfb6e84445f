/*
 * Carries one message delivered over the long connection, populated through its setters, and
 * converts it to a MessageBean with dataToMessage. Most fields copy across directly, with some
 * ints widened and the numeric type turned into text. The live time is forced to -1 because this
 * payload has no live-time field, and reply_type stays on this object only.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.MessageBean;

public class CustomerMsg extends MinaResponse {
    private int id;
    private String msgID;           //消息ID
    private int msgType;            //消息类型 图片、视频、语音
    private String key;             //消息加密密钥
    private String content;         //消息内容
    private long sendTime;          //消息发送时间
    private int timeLength;         //语音消息长度
    private int imageWidth;         //图片宽度
    private int imageHeight;        //图片高度
    /**
     * Declared as an int, so sizes above 2147483647 cannot be held here even though the bean takes
     * a long.
     */
    private int fileSize;           //文件大小
    private int fileType;           //文件类型
    private String fileName;        //文件名
    private long fromID;             //来源用户ID
    private long toID;
    private String fromUsername;                 //来源用户username
    private String fromNickname;                 //来源用户昵称
    private String fromAvatar;                //来源用户头像

    /**
     * 客户端的回复类型
     */
    private int reply_type;

    /**
     * Creates a new MessageBean on each call and only reads this object, so repeated calls give
     * independent beans with the same values. Every declared field except reply_type is copied.
     */
    public MessageBean dataToMessage() {
        MessageBean message = new MessageBean();
        message.setId(id);                              //消息ID（数字）
        message.setMsgID(msgID);                           //消息ID
        // The bean stores the type as text, so an int such as 3 becomes "3" through
        // String.valueOf.
        message.setMsgType(String.valueOf(msgType));        //消息类型
        message.setKey(key);                             //消息加密密钥
        message.setContent(content);                         //消息内容
        // The send time is stored as the bean's sequence number, and no separate send-time setter
        // is used.
        message.setSeqNo(sendTime);                        //消息发送时间
        message.setTimeLength((long) timeLength);                      //语音消息长度
        message.setImageWidth((long) imageWidth);                      //图片宽度
        // imageHeight is passed without a cast, unlike timeLength, imageWidth and fileSize, which
        // are widened to long first.
        message.setImageHeight(imageHeight);                     //图片高度
        message.setFileSize((long) fileSize);                       //文件大小
        message.setFileType(fileType);                       //文件类型
        message.setFileName(fileName);                        //文件名
        message.setFromID(fromID);                          //来源用户ID
        message.setToID(toID);
        // Fixed at -1 for every message built here, because this class has no live-time field to
        // copy. GroupMsg and PersonMsg pass their own value instead.
        message.setLiveTime(-1L);
        message.setFromUsername(fromUsername);                    //来源用户username
        message.setFromNickname(fromNickname);                    //来源用户昵称
        message.setFromAvatar(fromAvatar);                      //来源用户头像
        return message;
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

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSendTime() {
        return sendTime;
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

    public void setFromID(long fromID) {
        this.fromID = fromID;
    }

    public long getFromID() {
        return fromID;
    }

    /**
     * Only stored and returned; dataToMessage does not read it.
     */
    public void setReply_type(int reply_type) {
        this.reply_type = reply_type;
    }

    public int getReply_type() {
        return reply_type;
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

    public long getToID() {
        return toID;
    }

    /**
     * Holds the target user id, which dataToMessage copies into setToID.
     */
    public void setToID(long toID) {
        this.toID = toID;
    }
}
