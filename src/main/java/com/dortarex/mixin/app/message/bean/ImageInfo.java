package com.dortarex.mixin.app.message.bean;

import java.io.Serializable;

/**
 * 图片预览项：一条图片消息和它在聊天列表中缩略图的位置
 * rawContent is the decrypted local file, filePath the encrypted one; remoteUrl is set only for a
 * picture still on the server. width, height, left and top place the thumbnail in the window.
 */
public class ImageInfo implements Serializable {
    public String uuid;
    public long seqNo;
    public String rawContent;
    public String filePath;
    public String encryptedKey;
    public String remoteUrl;
    public long voiceLength;
    public boolean hidden;
    public int width;
    public int height;
    public int left;
    public int top;

    public void setDecryptedPath(String decryptedPath) {
        this.rawContent = decryptedPath;
    }
}
