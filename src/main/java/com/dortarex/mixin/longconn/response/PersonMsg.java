/*
 * Carries one person-to-person chat message from the long connection, filled through its setters,
 * and turns it into a MessageBean with dataToMessage. It differs from the group and customer
 * payloads by holding both key and the sender's fromKey, its own live time and a target user id.
 * toString prints a readable summary of most fields.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.MessageBean;

public class PersonMsg extends MinaResponse {
    private int id;
    private String msgID;           //消息ID
    private int msgType;            //消息类型 图片、视频、语音
    private String key;             //消息加密密钥
    /**
     * Sender-side key, kept apart from key; both are copied into the bean through separate
     * setters.
     */
    private String fromKey;          //来源方的消息加密密钥
    private String content;         //消息内容
    /**
     * Copied to the bean unchanged, whereas CustomerMsg always sets -1.
     */
    private long liveTime;          //阅后即焚时间
    private long sendTime;          //消息发送时间
    private int timeLength;         //语音消息长度
    private int imageWidth;         //图片宽度
    private int imageHeight;        //图片高度
    private int fileSize;           //文件大小
    private int fileType;           //文件类型
    private String fileName;        //文件名
    private long fromID;             //来源用户ID
    /**
     * Target user id, copied into the bean; GroupMsg has no such field.
     */
    private long toID;               //目标用户ID
    private String fromUsername;                 //来源用户username
    private String fromNickname;                 //来源用户昵称
    private String fromAvatar;                //来源用户头像

    /**
     * Stored and copied by dataToMessage, but not included in toString.
     */
    private String htmlPath; //图文消息的html路径

    /**
     * data转换为消息实体类
     * @return MessageBean
     */
    public MessageBean dataToMessage(){
        // Creates a new bean per call and only reads this object. Every declared field is copied:
        // timeLength, imageWidth and fileSize are cast to long, msgType 1 becomes "1", and
        // sendTime is stored as the sequence number. For liveTime 30 and sendTime 1000, the bean
        // gets liveTime 30 and seqNo 1000.
        MessageBean message = new MessageBean();
        message.setId(id);                              //消息ID（数字）
        message.setMsgID(msgID);                           //消息ID
        message.setMsgType(String.valueOf(msgType));        //消息类型
        message.setKey(key);                             //消息加密密钥
        // Must be set before conversion if the bean needs the sender key; null is passed through
        // as is.
        message.setFromKey(fromKey);                         //来源方的消息加密密钥
        message.setContent(content);                         //消息内容
        message.setLiveTime(liveTime);                        //阅后即焚时间
        // No separate send-time field is set on the bean, so seqNo carries the value.
        message.setSeqNo(sendTime);                        //消息发送时间
        message.setTimeLength((long) timeLength);                      //语音消息长度
        message.setImageWidth((long) imageWidth);                      //图片宽度
        message.setImageHeight(imageHeight);                     //图片高度
        message.setFileSize((long) fileSize);                       //文件大小
        message.setFileType(fileType);                       //文件类型
        message.setFileName(fileName);                        //文件名
        message.setFromID(fromID);                          //来源用户ID
        message.setToID(toID);                            //目标用户ID
        message.setFromUsername(fromUsername);                    //来源用户username
        message.setFromNickname(fromNickname);                    //来源用户昵称
        message.setFromAvatar(fromAvatar);                      //来源用户头像
        // Null when the setter was never called, and copied as is.
        message.setHtmlPath(htmlPath);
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

    /**
     * No range check is made, and the same value is written into the bean.
     */
    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public long getLiveTime() {
        return liveTime;
    }

    /**
     * Read by dataToMessage as the bean's sequence number, and printed by toString.
     */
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

    /**
     * Held as an int, so the long the bean receives never exceeds 2147483647.
     */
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

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    /**
     * Lists every field except fromKey, toID and htmlPath, wrapping text values in single quotes,
     * so a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "Data{" +
                "id=" + id +
                ", msgID='" + msgID + '\'' +
                ", msgType=" + msgType +
                ", key='" + key + '\'' +
                ", content='" + content + '\'' +
                ", liveTime=" + liveTime +
                ", sendTime=" + sendTime +
                ", timeLength=" + timeLength +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", fileSize=" + fileSize +
                ", fileType=" + fileType +
                ", fileName='" + fileName + '\'' +
                ", fromID=" + fromID +
                ", fromUsername='" + fromUsername + '\'' +
                ", fromNickname='" + fromNickname + '\'' +
                ", fromAvatar='" + fromAvatar + '\'' +
                '}';
    }

    /**
     * Returns the value set through setFromKey, or null if it was never set.
     */
    public String getFromKey() {
        return fromKey;
    }

    public void setFromKey(String fromKey) {
        this.fromKey = fromKey;
    }

    public long getToID() {
        return toID;
    }

    /**
     * Any long is accepted, and the value reaches the bean through setToID.
     */
    public void setToID(long toID) {
        this.toID = toID;
    }
}
