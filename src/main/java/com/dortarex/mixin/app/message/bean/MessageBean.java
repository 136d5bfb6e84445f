/*
 * Holds one chat message as a mutable bean and prepares it for sending. The fill methods
 * (fillSendInfo, fillFromChat, fillFromGroup) give a bean a fresh UUID, a sequence number, sender
 * and receiver values and the starting send, read and decrypt states. For NOTIFY messages they
 * also write the Base64 content to a .gif file. The two decode methods then choose a content key
 * and store it in encryptedKey and encryptedContent after further encryption steps. They then
 * either encrypt or copy the media file into the account's MSource directory, or AES-encrypt the
 * text body into filePath and mediaPath. Setters named after pushed-message keys write into
 * differently named fields, and the ForwardMessage getters read those fields back.
 */
package com.dortarex.mixin.app.message.bean;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.android.ndk.ImageNativeUtil;
import com.android.ndk.ImageTools;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.aes.Base64;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 类名: MessageBean
 */
public class MessageBean extends BaseBean implements ForwardMessage {

    /**
     * 消息内容
     */
    private String text = "";

    /**
     * 发送者
     */
    private long senderId;

    /**
     * 接收者
     */
    private long toId;

    /**
     * 消息类型
     */
    private String messageType = EnumType.MessageType.TEXT.code;

    /**
     * 文件路径，语音消息路径或图片路径
     */
    private String filePath = "";

    /**
     * 发送时间
     */
    private long sendTime = 0;

    /**
     * Besides the creation time passed to the fill methods, setImageWidth writes here, and
     * getForwardWidth reads this value back, cast to int, as the forwarded width.
     */
    private long createTime;

    /**
     * 高度
     */
    private long height;

    /**
     * 消息状态
     */
    private int serverStatus;

    /**
     * 发送状态
     */
    private String sendStatus = EnumType.SendStatus.DEFAULT.code;

    /**
     * 会话类型
     */
    private int chatType;

    /**
     * 唯一标识
     */
    private String uuid;

    /**
     * Holds an account string: fillSendInfo puts the current account here, fillFromChat one of two
     * chat values, and setFromUsername the pushed sender name.
     */
    private String checksum = "";

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件大小
     */
    private long fileSize;

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 缩略图 图片原始路径
     */
    private String thumbnailUrl = "";

    /**
     * fillSendInfo stores the current display name here rather than an image; setFromAvatar fills
     * it together with groupName.
     */
    private String senderAvatar = "";

    /**
     * Read back by getFromUserName; fillFromGroup puts the current account here and
     * setFromUsername mirrors checksum into it.
     */
    private String nickName = "";

    /**
     * -2 is a special sender value: fillSendInfo sets it when the text starts with "-2", and
     * decodeContent then stores the content key without RSA encryption.
     */
    private long fromId;

    /**
     * setFromNickname writes the pushed nickname here as well as into thumbnailUrl.
     */
    private String contentKey = "";

    /**
     * fillFromGroup puts the current display name here, while setFromAvatar puts the pushed avatar
     * string here.
     */
    private String groupName = "";

    /**
     * 隐藏属性
     */
    private boolean hidden = false;

    /**
     * Receives the encrypted content key from both decode methods, and the pushed key from setKey.
     */
    private String encryptedContent = "";

    /**
     * fillFromGroup stores the group's name here.
     */
    private String localPath;

    /**
     * 是否可见
     */
    private boolean visible = true;

    /**
     * 解密状态
     */
    private int decryptStatus = EnumType.DecryptStatus.NOT_YET.code;

    /**
     * Only its own getter and setter touch this field; the forwarded width comes from createTime
     * instead.
     */
    private long width;

    /**
     * 加密的秘钥
     */
    private String encryptedKey = "";

    /**
     * 加密类型
     */
    private int encryptionType;

    /**
     * 文件所在内部目录地址
     */
    private String mediaPath = "";

    /**
     * 是否已读标志，默认未读
     */
    private int readStatus = EnumType.ReadStatus.NOT_READ.code;

    /**
     * 持续时间
     */
    private long duration;

    /**
     * 语音总长度
     */
    private long voiceLength = -1;

    /**
     * 链接标题
     */
    private String linkTitle = "";

    /**
     * 链接地址
     */
    private String linkUrl = "";

    /**
     * 链接说明
     */
    private String linkText = "";

    /**
     * 链接描述
     */
    private String linkDescription = "";

    /**
     * 链接图片
     */
    private String imageUrl = "";

    /**
     * Each fill method sets this to SPConfig.getServerTime plus System.currentTimeMillis; for
     * example, a stored server time of 500 and a device clock of 1000 give 1500.
     */
    private long seqNo;

    /**
     * 接收者昵称
     */
    private String receiverName = "";

    private String targetName;

    /**
     * 是否活跃状态
     */
    private int activeStatus = EnumType.IsActive.ACTIVE.code;

    /**
     * Has a getter and no setter in this class, so here it keeps its initial empty string.
     */
    private String extraInfo = "";

    /**
     * 内容
     */
    private String rawContent = "";

    /**
     * 版本
     */
    private long version;

    /**
     * decodeContent stores here the content key run through EncDecUtil.rsaEncrypt with the current
     * user's key from PersonalService, prefixed by four MD5 hex characters.
     */
    private String fileUrl;

    /**
     * setGroupMark writes the pushed group mark here.
     */
    private String fromUserId;

    /**
     * setAtUser writes the pushed at-user value here.
     */
    private String displayName;

    /**
     * For NOTIFY messages the fill methods store the full path of the written .gif file here.
     */
    private String avatarUrl;

    private boolean selected;

    private String tag;

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }
    /**
     * fillFromGroup stores the group avatar value here.
     */
    private String receiverId;
    /**
     * Holds a group id: both fillFromGroup and setGroupID write it.
     */
    private long syncTime;

    public long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * 设定值<br>
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 设定值<br>
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 设定值<br>
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * @return the chatType
     */
    public int getChatType() {
        return chatType;
    }

    /**
     * 设定值<br>
     *
     * @param chatType
     */
    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getText() {
        return text;
    }
    /**
     * Text with emoticon codes turned into spans by FacesDataPageUtil.parseExpressions; it stays
     * null when no expression was found.
     */
    private SpannableString styledText;
    public SpannableString getStyledText() {
        return styledText;
    }

    public void setStyledText(SpannableString styledText) {
        this.styledText = styledText;
    }


    public void setText(String text) {
        this.text = text;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getToId() {
        return toId;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getHeight() {
        return height;
    }

    public long getFromId() {
        return fromId;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    /**
     * 获得值<br>
     *
     */
    public long getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(long voiceLength) {
        this.voiceLength = voiceLength;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    /**
     * @return the hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * 设定值<br>
     *
     * @param hidden
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return the encryptedContent
     */
    public String getEncryptedContent() {
        return encryptedContent;
    }

    /**
     * 设定值<br>
     *
     * @param encryptedContent
     */
    public void setEncryptedContent(String encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    /**
     * @return the decryptStatus
     */
    public int getDecryptStatus() {
        return decryptStatus;
    }

    /**
     * 设定值<br>
     *
     */
    public void setDecryptStatus(int decryptStatus) {
        this.decryptStatus = decryptStatus;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(int encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    /**
     * Prepares a message for sending. sessionKey is the content key, or a fresh AES key when
     * sessionKey is empty. encryptedKey and encryptedContent are set from that key. Then, by
     * message type, the method writes the media file into MSource, encrypts a NOTIFY body, or
     * turns text into link JSON where possible and AES-encrypts it into filePath and mediaPath. It
     * returns the messageBean argument, and the declared UnsupportedEncodingException is passed up
     * to the caller.
     */
    public MessageBean decodeContentWithKey(AppContext context, MessageBean messageBean, String sessionKey, String messageEncryptedTop, String key) throws UnsupportedEncodingException {
        String message = "";

        // 随机生成密钥
        String randomKey = EncDecUtil.generateAesKey();

        // 处理密钥
        String localDecodeKey = "";
        boolean hasEncodeKey = false;
        // A null or empty sessionKey means hasEncodeKey stays false. The raw content is then used
        // as plaintext, and media files get encrypted with the random key. With a sessionKey, the
        // text is encrypted once with aesDecryptDefault and media files are copied byte for byte.
        if(TextUtils.isEmpty(sessionKey)) {
            localDecodeKey = randomKey;
        } else {
            hasEncodeKey = true;
            localDecodeKey = sessionKey;
        }

        // The top string is first decrypted with aesDecryptDefault under a fixed string. The
        // result is combined with the content key in the next aesEncrypt, and that output becomes
        // encryptedContent.
        String remoteEncodeKey = EncDecUtil.aesDecryptDefault(messageEncryptedTop, "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");
        //AES加密密钥
        remoteEncodeKey = EncDecUtil.aesEncrypt(localDecodeKey,remoteEncodeKey);
        // encryptedKey is the aesEncrypt result over the content key and the caller's key
        // argument.
        messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(localDecodeKey, key));
        messageBean.setEncryptedContent(remoteEncodeKey);
        //加密消息
        try {
            // Any failure here is only logged and leaves message as the empty string, so the text
            // branches below then work on empty input.
            if (hasEncodeKey) {
                message = EncDecUtil.aesDecryptDefault(messageBean.getRawContent(), localDecodeKey);
            } else {
                message = messageBean.getRawContent();
            }
        } catch (Exception e) {
            LogUtil.logDebug("dds_error", e.toString());
        }

        // Styled text is built only when the type check passes, message is non-empty and
        // FacesDataPageUtil finds an expression in it.
        if (EnumType.MessageType.TEXT.code.equals(messageType) && !TextUtils.isEmpty(message) && FacesDataPageUtil.hasExpression(message)) {
            messageBean.setStyledText(FacesDataPageUtil.getInstance(AppContext.getInstance()).parseExpressions(AppContext.getInstance(), message));
        }

        String messageType = messageBean.getMessageType();

        // These media types carry a local source file path in rawContent rather than message text.
        if (EnumType.MessageType.VOICE.code.equals(messageType) || EnumType.MessageType.PICTURE.code.equals(messageType) || EnumType.MessageType.VIDEO.code.equals(messageType) || EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            String sourcePath = messageBean.getRawContent();
            // The target is the root, the account, then /MSource/encrypt_ plus the source file
            // name; for example, /sdcard/a.jpg becomes .../MSource/encrypt_a.jpg.
            String directPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/encrypt_" + FilesUtil.getFileName(sourcePath);
            //如果该文件在本地已经存在,则获取当前文件的名字进行创建
            if (new File(directPath).exists()) {
                // If that name is already taken, the current millisecond time is inserted, giving
                // encrypt_<millis>_a.jpg, so the earlier file is not overwritten.
                directPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/encrypt_" + System.currentTimeMillis() + "_" + FilesUtil.getFileName(sourcePath);
            }

            // The compressed copy's name starts with a random UUID, so it cannot clash with the
            // target; it is only written when compression runs.
            String thumbnailPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/" + UUID.randomUUID() + FilesUtil.getFileName(sourcePath);
            File thumbnail = new File(thumbnailPath);

            // When the source file is missing, nothing is written, and filePath, mediaPath,
            // fileSize and fileType keep their earlier values.
            if (new File(sourcePath).exists()) {
                // Without a session key the file is AES-encrypted with the fresh key; with a
                // session key it is copied unchanged.
                if (!hasEncodeKey) {
                    SharedPreferences preferences = context.getSharedPreferences("db_OriginalImage", context.MODE_PRIVATE);
                    // SendOriginalImage defaults to false, so images are compressed unless that
                    // preference was turned on.
                    boolean imgOriginal = preferences.getBoolean("SendOriginalImage", false);
                    // Only names ending in jpg, JPG, png or PNG are compressed; other media and
                    // mixed-case endings go straight to encryption.
                    if (sourcePath.endsWith("jpg") || sourcePath.endsWith("JPG") || sourcePath.endsWith("PNG") || sourcePath.endsWith("png")) {
                        if (!imgOriginal) {
                            // The rotation angle is read from the original before compressing,
                            // then applied to whichever file sourcePath names afterwards.
                            int degree = ImageTools.readPictureDegree(sourcePath);
                            ImageNativeUtil.zoomcompress(sourcePath.getBytes(), thumbnail.getAbsolutePath().getBytes(), true, ImageTools.Quality.BIG.getValue());
                            // If native compression produced no file, sourcePath stays the
                            // original, and the rotation call is given the original path.
                            if (thumbnail.exists()) {
                                sourcePath = thumbnail.getAbsolutePath();
                            }
                            ImageTools.rotateImage(sourcePath, degree);
                        }
                    }
                    EncDecUtil.aesEncryptFile(sourcePath, directPath, localDecodeKey);
                } else {
                    FilesUtil.copyFile(sourcePath, directPath);
                }

                messageBean.setFilePath(directPath);
                messageBean.setMediaPath(directPath);
                // fileSize is the length of the written target copy, which after encryption or
                // compression can differ from the source.
                messageBean.setFileSize(new File(directPath).length());
                // The file type is first derived from the target path's name and can be overridden
                // to GIF below.
                int fileType = ImageTypeIcon.getFileType(messageBean.getMediaPath());
                if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
                    // 创建此Options共享
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // inJustDecodeBounds设为true，这样decodeFile方法不为图片分配内存空间，但可以获得图片上下文信息
                    op.inJustDecodeBounds = true;
                    // Decoding only the bounds fills outMimeType without loading pixels; this
                    // reads sourcePath, which may now be the compressed copy.
                    BitmapFactory.decodeFile(sourcePath, op);
                    // op.outMimeType获取图片的类型
                    String type = op.outMimeType;
                    Log.d("image type -> ", String.valueOf(type));
                    // The first six characters of the MIME type are skipped, so "image/gif" leaves
                    // "gif"; a null or empty type keeps the name-based file type.
                    if (!TextUtils.isEmpty(type) && type.substring(6, type.length()).equals("gif")) {
                        fileType = EnumType.SafeFileType.GIF.code;
                    }
                }
                messageBean.setFileType(fileType);
            }
            // For voice, voiceLength is raised to sendTime only when it is already positive; for
            // example, voiceLength 8 and sendTime 12 give 12, while the default -1 is left alone.
            if (EnumType.MessageType.VOICE.code.equals(messageType)) {
                if (messageBean.getVoiceLength() > 0 && messageBean.getSendTime() > messageBean.getVoiceLength()) {
                    messageBean.setVoiceLength(messageBean.getSendTime());
                }
            }
        } else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
            // NOTIFY bodies are AES-encrypted into filePath and mediaPath. On failure the bean is
            // returned early, with encryptedKey and encryptedContent already set but fileType
            // unchanged.
            try {
                remoteEncodeKey = EncDecUtil.aesEncrypt(message, localDecodeKey);
                messageBean.setFilePath(remoteEncodeKey);
                messageBean.setMediaPath(remoteEncodeKey);
            } catch (Exception ex) {
                return messageBean;
            }
            // fileType becomes GIF only after that encryption succeeded.
            messageBean.setFileType(EnumType.SafeFileType.GIF.code);
        } else {
            // Text that already contains content, title and linkUrl is treated as finished link
            // JSON and only encrypted; any other text is probed for a url key.
            if (!(message.contains("content") && message.contains("title") && message.contains("linkUrl"))) {
                // parseMap is only a first probe; the body is parsed again as JSON only when the
                // probe finds "url".
                Map<String, String> map = StringUtils.parseMap(message);
                if (map.containsKey("url")) {
                    try {
                        // Any parse error, including a non-numeric isvideo value that makes
                        // Integer.parseInt throw, drops to the catch below.
                        map = JsonUtil.stringJson2Map(message); // json对象解析

                        messageBean.setMessageType(EnumType.MessageType.LINK.code);

                        String content = "";

                        if (map.containsKey("text")) {
                            String text = map.get("text");
                            messageBean.setLinkText(text);
                            content = text;
                        }

                        String title = "";
                        if (map.containsKey("title")) {
                            title = map.get("title");
                            messageBean.setLinkTitle(title);
                        }

                        String linkUrl = "";
                        if (map.containsKey("url")) {
                            String url = map.get("url");
                            messageBean.setLinkUrl(url);
                            linkUrl = url;
                        }

                        String iconUrl = "";
                        if (map.containsKey("image")) {
                            String image = map.get("image");
                            messageBean.setImageUrl(image);
                            iconUrl = image;
                        }

                        String urlContent = "";
                        if (map.containsKey("image")) {
                            String description = map.get("description");
                            messageBean.setLinkDescription(description);
                            urlContent = description;
                        }

                        // isvideo defaults to -1 and is stored in fileType, so for a link fileType
                        // holds this flag, not a file kind.
                        int isvideo = -1;
                        if (map.containsKey("isvideo")) {
                            String isVideo = map.get("isvideo");
                            isvideo = Integer.parseInt(isVideo);
                        }
                        messageBean.setFileType(isvideo);

                        // The link is re-encoded under content, title, linkUrl, iconUrl and
                        // urlContent; the result contains the three words the check above looks
                        // for, so it is not parsed again.
                        Map<String, Object> linkMap = new HashMap<String, Object>();
                        linkMap.put("content", content);
                        linkMap.put("title", title);
                        linkMap.put("linkUrl", linkUrl);
                        linkMap.put("iconUrl", iconUrl);
                        linkMap.put("urlContent", urlContent);
                        message = JsonUtil.map2Json(linkMap);
                        messageBean.setFilePath(message);
                        messageBean.setMessageType(EnumType.MessageType.LINK.code);

                    } catch (Exception e) {
                        // On failure the type is forced back to TEXT, even though LINK had already
                        // been set above.
                        messageBean.setMessageType(EnumType.MessageType.TEXT.code);
                        messageBean.setFilePath(message);
                    }
                }
            }
            // Whatever message now holds, whether plain text, link JSON or empty, is encrypted
            // with the content key, and the ciphertext replaces filePath and mediaPath.
            remoteEncodeKey = EncDecUtil.aesEncrypt(message, localDecodeKey);
            messageBean.setFilePath(remoteEncodeKey);
            messageBean.setMediaPath(remoteEncodeKey);
        }


        return messageBean;
    }

    /**
     * Prepares a one-to-one message for sending. A non-empty messageEncryptedTop is the content
     * key; otherwise a fresh AES key is used. encryptedContent gets the key RSA-encrypted with
     * messageEncryptedBottom, or in clear when either party id is -2, always behind a
     * four-character MD5 prefix. fileUrl gets a second RSA copy using the current user's key. The
     * content is then handled by type much as in decodeContentWithKey, but media targets have no
     * encrypt_ prefix and CLOUD_FILE only mirrors filePath into mediaPath.
     */
    public MessageBean decodeContent(AppContext context, MessageBean messageBean, String messageEncryptedTop, String messageEncryptedBottom, String messageBottom) throws UnsupportedEncodingException {
        String message = "";

        // 随机生成密钥
        String randomKey = EncDecUtil.generateAesKey();

        // 处理密钥
        String localDecodeKey = "";
        boolean hasEncodeKey = false;
        if(TextUtils.isEmpty(messageEncryptedTop)) {
            localDecodeKey = randomKey;
        } else {
            hasEncodeKey = true;
            localDecodeKey = messageEncryptedTop;
        }
        String remoteEncodeKey = "";
        // 接收者与发送者都不是-2时用RSA加密密钥
        if(messageBean.getToId() != -2 && messageBean.getFromId() != -2) {
            remoteEncodeKey = EncDecUtil.rsaEncrypt(localDecodeKey, messageEncryptedBottom);
            //MD5前4位 + 密钥
            remoteEncodeKey = Md5Util.md5Hex(localDecodeKey).substring(0,4) + remoteEncodeKey;
        } else {
            remoteEncodeKey =  Md5Util.md5Hex(localDecodeKey).substring(0,4) + localDecodeKey;
        }
        // encryptedKey is the aesEncrypt result over the content key and messageBottom.
        messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(localDecodeKey, messageBottom));
        messageBean.setEncryptedContent(remoteEncodeKey);

        PersonalService personalService = PersonalService.getInstance(context);
        // The key is looked up for the current user's own id, so this copy does not depend on the
        // receiver.
        String fileServerKey = personalService.getEcertPubkey(context.getUserId());
        remoteEncodeKey = EncDecUtil.rsaEncrypt(localDecodeKey, fileServerKey);
        //MD5前4位 + 密钥
        remoteEncodeKey = Md5Util.md5Hex(localDecodeKey).substring(0,4) + remoteEncodeKey;
        messageBean.setFileUrl(remoteEncodeKey);

        String messageType = messageBean.getMessageType();

        // Errors here are swallowed without logging, which leaves message as the empty string.
        try {
            if (hasEncodeKey) {
                message = EncDecUtil.aesDecryptDefault(messageBean.getRawContent(), localDecodeKey);
            } else {
                message = messageBean.getRawContent();
            }
        } catch (Exception e) {
        }

        // Here the type is the bean's own messageType, read just above.
        if (EnumType.MessageType.TEXT.code.equals(messageType) && FacesDataPageUtil.hasExpression(message)) {
            messageBean.setStyledText(FacesDataPageUtil.getInstance(AppContext.getInstance()).parseExpressions(AppContext.getInstance(), message));
        }

        if (EnumType.MessageType.VOICE.code.equals(messageType) ||
                EnumType.MessageType.PICTURE.code.equals(messageType) ||
                EnumType.MessageType.VIDEO.code.equals(messageType) ||
                EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {

            String sourcePath = messageBean.getRawContent();
            // The target is the source's file name directly under MSource, with a millisecond
            // prefix added when that name is taken.
            String directPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/" + FilesUtil.getFileName(sourcePath);
            //如果该文件在本地已经存在,则获取当前文件的名字进行创建
            if (new File(directPath).exists()) {
                directPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/" + System.currentTimeMillis() + "_" + FilesUtil.getFileName(sourcePath);
            }

            String thumbnailPath = PathConfig.internalRootDir + context.getAccount() + "/MSource/" + UUID.randomUUID() + FilesUtil.getFileName(sourcePath);
            File thumbnail = new File(thumbnailPath);

            // The compression rules match decodeContentWithKey: only jpg and png sources sent
            // without a session key, and without the original-image setting, are compressed.
            if (!hasEncodeKey) {
                SharedPreferences preferences = context.getSharedPreferences("db_OriginalImage", context.MODE_PRIVATE);
                boolean imgOriginal = preferences.getBoolean("SendOriginalImage", false);
                if (sourcePath.endsWith("jpg") || sourcePath.endsWith("JPG")
                        || sourcePath.endsWith("PNG") || sourcePath.endsWith("png")) {
                    if (!imgOriginal) {
                        int degree = ImageTools.readPictureDegree(sourcePath);
                        ImageNativeUtil.zoomcompress(sourcePath.getBytes(), thumbnail.getAbsolutePath().getBytes(), true, ImageTools.Quality.BIG.getValue());
                        if (thumbnail.exists()) {
                            sourcePath = thumbnail.getAbsolutePath();
                        }
                        ImageTools.rotateImage(sourcePath, degree);

                    }
                }
                EncDecUtil.aesEncryptFile(sourcePath, directPath, localDecodeKey);
            } else {
                FilesUtil.copyFile(sourcePath, directPath);
            }

            messageBean.setFilePath(directPath);
            messageBean.setMediaPath(directPath);
            messageBean.setFileSize(new File(directPath).length());
            int fileType = ImageTypeIcon.getFileType(messageBean.getMediaPath());
            if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
                /**
                 * 是否是.gif图片
                 */
                // 创建此Options共享
                BitmapFactory.Options op = new BitmapFactory.Options();
                // inJustDecodeBounds设为true，这样decodeFile方法不为图片分配内存空间，但可以获得图片上下文信息
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourcePath, op);
                // op.outMimeType获取图片的类型
                String type = op.outMimeType;
                Log.d("image type -> ", String.valueOf(type));
                if (!TextUtils.isEmpty(type) && type.substring(6, type.length()).equals("gif")) {
                    fileType = EnumType.SafeFileType.GIF.code;
                }
            }
            messageBean.setFileType(fileType);
            if (EnumType.MessageType.VOICE.code.equals(messageType)) {
                if (messageBean.getVoiceLength() > 0 && messageBean.getSendTime() > messageBean.getVoiceLength()) {
                    messageBean.setVoiceLength(messageBean.getSendTime());
                }
            }
        } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
            // Cloud files keep their filePath as it is; the body is not encrypted, and mediaPath
            // simply mirrors filePath.
            messageBean.setMediaPath(messageBean.getFilePath());
        } else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
            try {
                remoteEncodeKey = EncDecUtil.aesEncrypt(message, localDecodeKey);
                messageBean.setFilePath(remoteEncodeKey);
                messageBean.setMediaPath(remoteEncodeKey);
            } catch (Exception ex) {
                return messageBean;
            }
            messageBean.setFileType(EnumType.SafeFileType.GIF.code);
        } else {
            // This link branch writes the JSON to rawContent, whereas decodeContentWithKey writes
            // it to filePath; filePath and mediaPath still get the ciphertext below.
            if (!(message.contains("content") && message.contains("title")
                    && message.contains("linkUrl"))) {
                Map<String, String> map = StringUtils.parseMap(message);
                if (map.containsKey("url")) {
                    try {
                        map = JsonUtil.stringJson2Map(message); // json对象解析

                        messageBean.setMessageType(EnumType.MessageType.LINK.code);

                        String content = "";

                        if (map.containsKey("text")) {
                            String text = map.get("text");
                            messageBean.setLinkText(text);
                            content = text;
                        }

                        String title = "";
                        if (map.containsKey("title")) {
                            title = map.get("title");
                            messageBean.setLinkTitle(title);
                        }

                        String linkUrl = "";
                        if (map.containsKey("url")) {
                            String url = map.get("url");
                            messageBean.setLinkUrl(url);
                            linkUrl = url;
                        }

                        String iconUrl = "";
                        if (map.containsKey("image")) {
                            String image = map.get("image");
                            messageBean.setImageUrl(image);
                            iconUrl = image;
                        }

                        String urlContent = "";
                        if (map.containsKey("image")) {
                            String description = map.get("description");
                            messageBean.setLinkDescription(description);
                            urlContent = description;
                        }

                        int isvideo = -1;
                        if (map.containsKey("isvideo")) {
                            String isVideo = map.get("isvideo");
                            isvideo = Integer.parseInt(isVideo);
                        }
                        messageBean.setFileType(isvideo);

                        Map<String, Object> linkMap = new HashMap<String, Object>();
                        linkMap.put("content", content);
                        linkMap.put("title", title);
                        linkMap.put("linkUrl", linkUrl);
                        linkMap.put("iconUrl", iconUrl);
                        linkMap.put("urlContent", urlContent);
                        message = JsonUtil.map2Json(linkMap);
                        messageBean.setMessageType(EnumType.MessageType.LINK.code);
                        messageBean.setRawContent(message);
                    } catch (Exception e) {
                        // On a parse error the type returns to TEXT, and rawContent receives the
                        // text unchanged.
                        messageBean.setMessageType(EnumType.MessageType.TEXT.code);
                        messageBean.setRawContent(message);
                    }
                }
            }

            // Encrypts message with the content key; after a failed decrypt message is empty, and
            // the empty string is what gets encrypted.
            remoteEncodeKey = EncDecUtil.aesEncrypt(message, localDecodeKey);
            messageBean.setFilePath(remoteEncodeKey);
            messageBean.setMediaPath(remoteEncodeKey);
        }


        return messageBean;
    }

    /**
     * 拼发送参数
     *
     * @param context
     * @param messageBean
     * @param receiverId
     * @param name
     * @param rawContent
     * @param sendTime
     * @param createTime
     * @param height
     * @param messageType
     * @param voiceLength
     */
    public void fillSendInfo(AppContext context, MessageBean messageBean, long receiverId, String name, String rawContent, long sendTime, int createTime, int height, String messageType, long voiceLength) {
        // Each call gives a new UUID, and rawContent goes into both filePath and rawContent until
        // a decode method replaces filePath.
        messageBean.setUuid(UUID.randomUUID().toString());
        messageBean.setMessageType(messageType);
        messageBean.setFilePath(rawContent);
        messageBean.setRawContent(rawContent);

        messageBean.setSendTime(sendTime);
        long serverTime = SPConfig.getServerTime(context);
        messageBean.setSeqNo(serverTime + System.currentTimeMillis());
        messageBean.setVoiceLength(voiceLength);
        // createTime and height arrive as int parameters and are widened to long; forwarding later
        // reads createTime back as the width.
        messageBean.setCreateTime(createTime);
        messageBean.setHeight(height);

        messageBean.setText(name);
        messageBean.setSenderId(context.getUserId());
        // A name starting with "-2" makes the sender -2, and decodeContent then leaves the content
        // key without RSA encryption.
        messageBean.setFromId(messageBean.getText().startsWith("-2") ? -2 : context.getUserId());
        // checksum and senderAvatar receive the current user's account and display name, not a
        // hash or an image.
        messageBean.setChecksum(context.getAccount());
        messageBean.setSenderAvatar(context.getDisplayName());
        messageBean.setToId(receiverId);

        // For NOTIFY, rawContent is Base64 data, written to a random .gif file in the decrypt
        // directory; fileSize is recorded as 0, not as the byte count.
        if (messageType.equals(EnumType.MessageType.NOTIFY.code)) {
            String filePath = PathConfig.getDecryptDir(context);
            String fileName = UUID.randomUUID() + ".gif";
            byte[] bytes = Base64.decode(rawContent.getBytes());
            FilesUtil.writeBytesToFile(bytes, filePath, fileName);
            messageBean.setAvatarUrl(filePath + File.separator + fileName);
            messageBean.setFileType(EnumType.SafeFileType.GIF.code);
            messageBean.setFileName(fileName);
            messageBean.setFileSize(0l);
        }

        // A LOCAL_FILE without a name takes the file-name part of its path; a name that is already
        // set is kept.
        if (messageType.equals(EnumType.MessageType.LOCAL_FILE.code) && TextUtils.isEmpty(messageBean.getFileName())) {
            messageBean.setFileName(FilesUtil.getFileName(messageBean.getFilePath()));
        }

        // New outgoing messages start as processing, already decrypted and already read.
        messageBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
        messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
    }

    /**
     * Fills an outgoing message from a Chat record, mapping its getters onto fields. Which mapping
     * is used depends on whether the current user id equals chat.getCreateTime(). rawContent is
     * also parsed for emoticons, and a NOTIFY face is written out as a named .gif file.
     */
    public void fillFromChat(AppContext context, MessageBean messageBean, Chat chat, String rawContent, long sendTime, int createTime, int height, String messageType, long voiceLength, FacesBean mFacesBean) {
        messageBean.setUuid(UUID.randomUUID().toString());
        messageBean.setMessageType(messageType);
        messageBean.setFilePath(rawContent);
        messageBean.setRawContent(rawContent);
        if (messageType.equals(EnumType.MessageType.TEXT.code)) {
            if (FacesDataPageUtil.hasExpression(rawContent)) {
                messageBean.setStyledText(FacesDataPageUtil.getInstance(context).parseExpressions(context, rawContent));
            }
        }

        messageBean.setSendTime(sendTime);
        long serverTime = SPConfig.getServerTime(context);
        messageBean.setSeqNo(serverTime + System.currentTimeMillis());
        messageBean.setVoiceLength(voiceLength);
        messageBean.setCreateTime(createTime);
        messageBean.setHeight(height);

        messageBean.setText(chat.getContent());
        // senderId comes from chat.getTime(), and getUserId returns senderId.
        messageBean.setSenderId(chat.getTime());
        // When the current user id equals chat.getCreateTime(), that value is the sender and
        // getModifyTime the receiver; otherwise the two swap, and account, avatar, nickname and
        // group values come from different chat getters.
        if (context.getUserId() == chat.getCreateTime()) {
            LogUtil.logDebug("dds_test", "getFromId" + chat.getCreateTime());
            messageBean.setFromId(chat.getCreateTime());
            messageBean.setChecksum(chat.getBody());
            messageBean.setSenderAvatar(context.getDisplayName());
            messageBean.setToId(chat.getModifyTime());
            messageBean.setNickName(chat.getThumbnail());
            messageBean.setGroupName(chat.getHash());
        } else {
            messageBean.setFromId(chat.getModifyTime());
            LogUtil.logDebug("dds_test", "getFromId else " + chat.getModifyTime());
            messageBean.setChecksum(chat.getThumbnail());
            messageBean.setSenderAvatar(chat.getHash());
            messageBean.setToId(chat.getCreateTime());
            messageBean.setNickName(chat.getBody());
            messageBean.setGroupName(chat.getUrl());
        }
        if (messageType.equals(EnumType.MessageType.NOTIFY.code)) {
            String name = FacesDataPageUtil.getFaceName(mFacesBean);
            // Drops the first and last characters of the face name, so "[smile]" becomes "smile";
            // the name must be non-null and at least two characters long.
            String fileName2 = name.substring(1, name.length() - 1);

            String filePath = PathConfig.getDecryptDir(context);
            // The file name joins a random UUID and the face name, for example <uuid>_smile.gif.
            String fileName = UUID.randomUUID() + "_" + fileName2 + ".gif";
            byte[] bytes = Base64.decode(rawContent.getBytes());
            FilesUtil.writeBytesToFile(bytes, filePath, fileName);
            messageBean.setAvatarUrl(filePath + File.separator + fileName);
            messageBean.setFileType(EnumType.SafeFileType.GIF.code);
            messageBean.setFileName(fileName);
            messageBean.setFileSize(0l);
        }

        if (messageType.equals(EnumType.MessageType.LOCAL_FILE.code) && TextUtils.isEmpty(messageBean.getFileName())) {
            messageBean.setFileName(FilesUtil.getFileName(messageBean.getFilePath()));
        }

        messageBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
        messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        // Chat messages are always marked as unencrypted here, unlike fillFromGroup, which follows
        // isEncrypt.
        messageBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
    }

    /**
     * 拼群发送参数
     */
    public MessageBean fillFromGroup(AppContext context, MessageBean messageBean, String name, FriendCircleGroup mFriendCircleGroup, String content, long sendTime, int createTime, int height, String messageType, boolean isEncrypt, long voiceLength) {
        // A null bean is replaced by a new one, and the bean used is returned, so a caller passing
        // null must take the return value.
        if (messageBean == null) {
            messageBean = new MessageBean();
        }

        messageBean.setUuid(UUID.randomUUID().toString());
        messageBean.setText(name);
        messageBean.setSenderId(context.getUserId());
        // The group id goes to toId and also to syncTime below; fromId is always the current user,
        // so the -2 rule of fillSendInfo does not apply here.
        messageBean.setToId(mFriendCircleGroup.getGroupId()); //to
        messageBean.setFromId(context.getUserId());
        messageBean.setMessageType(messageType);
        messageBean.setFilePath(content);
        messageBean.setRawContent(content);
        if (messageType.equals(EnumType.MessageType.TEXT.code)) {
            if (FacesDataPageUtil.hasExpression(messageBean.getFilePath())) {
                messageBean.setStyledText(FacesDataPageUtil.getInstance(context).parseExpressions(context, messageBean.getFilePath()));
            }
        }

        messageBean.setSendTime(sendTime);
        messageBean.setCreateTime(createTime);
        messageBean.setHeight(height);
        long seqNo = SPConfig.getServerTime(context);
        messageBean.setSeqNo(System.currentTimeMillis() + seqNo);
        messageBean.setVoiceLength(voiceLength);

        // The group's name, avatar and id are kept in localPath, receiverId and syncTime, and the
        // current account and display name in nickName and groupName.
        messageBean.setLocalPath(mFriendCircleGroup.getGroupName());//group
        messageBean.setReceiverId(mFriendCircleGroup.getGroupAvatar());
        messageBean.setSyncTime(mFriendCircleGroup.getGroupId());
        messageBean.setNickName(context.getAccount());
        messageBean.setGroupName(context.getDisplayName());

        if (messageType.equals(EnumType.MessageType.NOTIFY.code)) {
            String filePath = PathConfig.getDecryptDir(context);
            String fileName = UUID.randomUUID() + ".gif";
            byte[] bytes = Base64.decode(content.getBytes());
            FilesUtil.writeBytesToFile(bytes, filePath, fileName);
            messageBean.setAvatarUrl(filePath + File.separator + fileName);
            messageBean.setFileType(EnumType.SafeFileType.GIF.code);
            messageBean.setFileName(fileName);
            messageBean.setFileSize(0l);
        }
        if (messageType.equals(EnumType.MessageType.LOCAL_FILE.code) && TextUtils.isEmpty(messageBean.getFileName())) {
            messageBean.setFileName(FilesUtil.getFileName(messageBean.getFilePath()));
        }
        messageBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
        messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        // Of the three fill methods, only this one sets serverStatus, to UNREAD.
        messageBean.setServerStatus(EnumType.ServerStatus.UNREAD.code);
        // isEncrypt only chooses the encryptionType flag; this method encrypts no content.
        if (!isEncrypt) {
            messageBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
        } else {
            messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        }

        return messageBean;
    }

    /**
     * 获取服务器状态
     *
     * @return
     */
    public int getServerStatus() {
        return this.serverStatus;
    }

    /**
     * 设定值<br>
     *
     * @param serverStatus
     */
    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设定值<br>
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the avatarUrl
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * 设定值<br>
     *
     * @param avatarUrl
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) {
        // Null is stored as an empty string, so the field keeps its non-null default.
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }

    /**
     * @return the linkDescription
     */
    public String getLinkDescription() {
        return this.linkDescription;
    }

    /**
     * 设定值<br>
     *
     * @param text
     */
    public void setLinkDescription(String text) {
        this.linkDescription = text;
    }

    /**
     * @return the receiverName
     */
    public String getReceiverName() {
        return receiverName;
    }

    /**
     * 设定值<br>
     *
     * @param receiverName
     */
    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    /**
     * @return the targetName
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * 设定值<br>
     *
     * @param targetName
     */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * 获得值<br>
     */
    public String getFromUserId() {
        return fromUserId;
    }

    /**
     * 设定值<br>
     *
     * @param fromUserId
     */
    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * @return the activeStatus
     */
    public int getActiveStatus() {
        return this.activeStatus;
    }

    /**
     * 设定值<br>
     *
     * @param activeStatus
     */
    public void setActiveStatus(int activeStatus) {
        this.activeStatus = activeStatus;
    }

    /**
     * @return the extraInfo
     */
    public String getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * @return the thumbnailUrl
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * 设定值<br>
     *
     * @param thumbnailUrl
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }


    /**
     * @return the contentKey
     */
    public String getContentKey() {
        return contentKey;
    }

    /**
     * 设定值<br>
     *
     * @param contentKey
     */
    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    /**
     * @return the rawContent
     */
    public String getRawContent() {
        return rawContent;
    }

    /**
     * 设定值<br>
     *
     * @param rawContent
     */
    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    /**
     * 设定值<br>
     *
     * @param version
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * @return the version
     */
    public long getVersion() {
        return version;
    }


    /**
     * Two beans are equal when both are exactly MessageBean and their uuids match; all other
     * fields are ignored. This bean's uuid must be non-null, and an other bean with a null uuid
     * compares unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass())
            return false;
        MessageBean other = (MessageBean) obj;
        if (!this.getUuid().equals(other.getUuid())) {
            return false;
        }

        return true;
    }

    /**
     * LOCAL_FILE and VIDEO forward their filePath, and LINK forwards the link text followed by the
     * url with no separator, so "hi" and "u" give "hiu"; every other type forwards rawContent.
     */
    @Override
    public String getForwardContent() {
        if (getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            return getFilePath();
        } else if (getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
            return getFilePath();
        } else if (getMessageType().equals(EnumType.MessageType.LINK.code)) {
            return getLinkText() + getLinkUrl();
        }
        return getRawContent();
    }

    /**
     * Only LOCAL_FILE and VIDEO return a forward path, taken from encryptedKey; every other type
     * returns null.
     */
    @Override
    public String getForwardPath() {
        if (getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            return getEncryptedKey();
        } else if (getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
            return getEncryptedKey();
        }
        return null;
    }

    /**
     * LINK is forwarded as TEXT, to match getForwardContent, which flattens the link to text.
     */
    @Override
    public String getForwardType() {
        if (getMessageType().equals(EnumType.MessageType.LINK.code)) {
            return EnumType.MessageType.TEXT.code;
        }
        return getMessageType();
    }

    /**
     * The duration is read from sendTime, which setTimeLength fills.
     */
    @Override
    public long getForwardDuration() {
        return getSendTime();
    }

    /**
     * The width comes from createTime, the field setImageWidth writes, cast to int; values above
     * Integer.MAX_VALUE wrap.
     */
    @Override
    public int getForwardWidth() {
        return (int) getCreateTime();
    }

    /**
     * The height is cast from long to int in the same way.
     */
    @Override
    public int getForwardHeight() {
        return (int) getHeight();
    }

    @Override
    public long getForwardFileSize() {
        return getFileSize();
    }

    @Override
    public String getForwardFileName() {
        return getFileName();
    }

    /**
     * @return fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * @param fileUrl 要设置的 fileUrl
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * HTML page of a rich message, from the "htmlPath" key (HTML_PATH column).
     */
    private String remark;

    /**
     * The sender's message key from a pushed message.
     */
    private String fromKey;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /*
     * The setters below take the key names of a pushed message (see the longconn responses) and
     * fill the same fields MessageBeanList fills for those keys.
     */
    public void setId(int id) {
        // The pushed id is kept in version.
        this.version = id;
    }

    public void setMsgID(String msgID) {
        // The pushed msgID becomes the uuid, which equals compares.
        this.uuid = msgID;
    }

    public void setMsgType(String msgType) {
        this.messageType = msgType;
    }

    public void setGroupID(long groupID) {
        // A group id fills both syncTime, as fillFromGroup does, and toId.
        this.syncTime = groupID;
        this.toId = groupID;
    }

    public void setFromID(long fromID) {
        this.fromId = fromID;
    }

    public void setToID(long toID) {
        this.toId = toID;
    }

    /**
     * Person messages read the account from checksum, group messages from nickName.
     */
    public void setFromUsername(String fromUsername) {
        this.checksum = fromUsername;
        this.nickName = fromUsername;
    }

    public String getFromUserName() {
        // Returns nickName, which setFromUsername and fillFromGroup both set to an account string.
        return nickName;
    }

    /**
     * Person messages read the nickname from thumbnailUrl, group messages from contentKey.
     */
    public void setFromNickname(String fromNickname) {
        this.thumbnailUrl = fromNickname;
        this.contentKey = fromNickname;
    }

    public void setFromAvatar(String fromAvatar) {
        // The avatar goes to senderAvatar and groupName, the same two fields into which
        // fillSendInfo and fillFromGroup put display names.
        this.senderAvatar = fromAvatar;
        this.groupName = fromAvatar;
    }

    public void setFromKey(String fromKey) {
        this.fromKey = fromKey;
    }

    public void setKey(String key) {
        // The pushed key lands in encryptedContent, where the decode methods store the encrypted
        // content key.
        this.encryptedContent = key;
    }

    public String getContent() {
        // Content reads and writes filePath, which after a decode holds either ciphertext or a
        // media path.
        return filePath;
    }

    public void setContent(String content) {
        this.filePath = content;
    }

    public void setLiveTime(long liveTime) {
        // The pushed live time is stored in voiceLength.
        this.voiceLength = liveTime;
    }

    public void setTimeLength(long timeLength) {
        // The time length goes into sendTime, the field that getForwardDuration returns and the
        // voice-length check compares against.
        this.sendTime = timeLength;
    }

    public void setImageWidth(long imageWidth) {
        // The image width is stored in createTime, which getForwardWidth reads.
        this.createTime = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        // The int height is widened into the long height field.
        this.height = imageHeight;
    }

    public void setGroupMark(String groupMark) {
        // The pushed group mark is stored in fromUserId.
        this.fromUserId = groupMark;
    }

    public void setAtUser(String atUser) {
        // The pushed at-user value is stored in displayName.
        this.displayName = atUser;
    }

    public void setHtmlPath(String htmlPath) {
        // The pushed HTML path is stored in remark.
        this.remark = htmlPath;
    }

    /**
     * The User_Id column (the account that owns the row).
     */
    public long getUserId() {
        // Returns senderId, which the fill methods set from the current user id or from the chat
        // record.
        return senderId;
    }

}
