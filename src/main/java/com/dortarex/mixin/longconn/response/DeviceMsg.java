package com.dortarex.mixin.longconn.response;

import android.text.TextUtils;

import com.dortarex.mixin.app.message.bean.MessageBean;

/**
 * Message from the user's own computer ("my PC" chat). It carries the same fields as a
 * customer-service message and, like it, has no live time.
 */
public class DeviceMsg extends MinaResponse {
    private int id;
    private String msgID;           //消息ID
    private int msgType;            //消息类型
    private String key;             //消息加密密钥
    private String content;         //消息内容
    private long sendTime;          //消息发送时间
    private int timeLength;         //语音消息长度
    private int imageWidth;         //图片宽度
    private int imageHeight;        //图片高度
    private int fileSize;           //文件大小
    private int fileType;           //文件类型
    private String fileName;        //文件名
    private long fromID;            //来源用户ID
    private long toID;              //目标用户ID
    private String fromUsername;    //来源用户username
    private String fromNickname;    //来源用户昵称
    private String fromAvatar;      //来源用户头像

    /**
     * The message to store, or null when the push carries no message id.
     */
    public MessageBean dataToMessage() {
        if (TextUtils.isEmpty(msgID)) {
            return null;
        }
        MessageBean message = new MessageBean();
        message.setId(id);
        message.setMsgID(msgID);
        message.setMsgType(String.valueOf(msgType));
        message.setKey(key);
        message.setContent(content);
        message.setSeqNo(sendTime);
        message.setTimeLength((long) timeLength);
        message.setImageWidth((long) imageWidth);
        message.setImageHeight(imageHeight);
        message.setFileSize((long) fileSize);
        message.setFileType(fileType);
        message.setFileName(fileName);
        message.setFromID(fromID);
        message.setToID(toID);
        message.setLiveTime(-1L);
        message.setFromUsername(fromUsername);
        message.setFromNickname(fromNickname);
        message.setFromAvatar(fromAvatar);
        return message;
    }
}
