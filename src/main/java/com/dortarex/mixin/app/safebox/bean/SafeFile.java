/*
 * Represents one file or text record stored in the safe box, and supplies it to forwarding through
 * the ForwardMessage methods. The full constructor stores the given metadata. For pictures without
 * a size, for videos, and for voice files without a duration, it then decrypts the stored file,
 * using the password recovered from encryptKey and the current user's name, to read the real size
 * or duration; for videos it also builds an encrypted thumbnail. Equality and hashing rest only on
 * localId. The forward methods map fields onto message terms: the encrypt key becomes the forward
 * path, and description becomes the link url.
 */
package com.dortarex.mixin.app.safebox.bean;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.MediaUtils;
import com.dortarex.mixin.utils.VoiceUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.io.Serializable;

/**
 * 描述:安全柜文件实体类
 */

public class SafeFile implements ForwardMessage, Serializable {
    /**
     * The only field that equals and hashCode compare, so two records with the same localId count
     * as the same file in collections.
     */
    private long localId;
    private int ownerId;
    private long userId;
    private String displayName = "";
    private String fileName = "";
    private String filePath = ""; //本地加密文件绝对路径
    private String previewPath = "";
    private String thumbnailPath = "";
    /**
     * Icon image path; SafeOtherListAdapter loads it only once decryptStatus reaches the finished
     * code.
     */
    private String iconPath = "";
    private String encryptKey = ""; //加密文件密钥
    private String remoteUrl = "";
    private String textContent = ""; //文本消息
    /**
     * Serves as the link url: getLinkUrl and setLinkUrl read and write this field, and
     * getForwardContent returns it for text and link records.
     */
    private String description = "";
    private String extraInfo  = ""; //其他信息
    private long fileSize;
    private long width;
    private long height;
    private long durationMillis; //时长
    private int fileType; //文件类型见EnumType.SafeFileType
    private long createTime;
    private int sequence;
    /**
     * Selection and highlight flags read by the list adapters when binding checkboxes and row
     * backgrounds.
     */
    private boolean checked = false;
    private boolean cached = false;
    private boolean highlighted = false;
    /**
     * Starts at the not-yet code; list rows show the type icon instead of iconPath until it is set
     * to the finished code.
     */
    private int decryptStatus = EnumType.DecryptStatus.NOT_YET.code;
    private int activeState = EnumType.IsActive.ACTIVE.code;
    private int encryptType = EnumType.EncryptType.ALL.code;

    public SafeFile() {
    }

    /**
     * userId is taken from the application's current user, not from a parameter, and createTime is
     * the moment of construction; all given metadata is stored before any decryption is attempted.
     */
    public SafeFile(long localId, int ownerId, String displayName, String fileName, String filePath, long fileSize,
                    long width, long height, long durationMillis,
                    String encryptKey, String remoteUrl, int fileType, String description, String extraInfo, int sequence) {
        String originPath = filePath;
        AppContext appContext = AppContext.getInstance();
        File file = new File(originPath);

        this.localId = localId;
        this.ownerId = ownerId;
        this.displayName = displayName;
        this.userId = appContext.getUserId();
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.width = width;
        this.height = height;
        this.durationMillis = durationMillis;
        this.encryptKey = encryptKey;
        this.remoteUrl = remoteUrl;
        this.fileType = fileType;
        this.createTime = System.currentTimeMillis();
        this.description = description;
        this.extraInfo = extraInfo;
        this.sequence = sequence;
        // A picture's thumbnail path starts as its own stored file path; every other type starts
        // empty, and a video gets one only when a thumbnail bitmap can be made.
        this.thumbnailPath = fileType == EnumType.SafeFileType.PICTURE.code ? originPath : "";

        // 解密图片、视频及语音文件，以获取尺寸、时长及视频缩略图
        if (EnumType.SafeFileType.PICTURE.code == fileType
                || EnumType.SafeFileType.VIDEO.code == fileType
                || EnumType.SafeFileType.VOICE.code == fileType) {
            // 未明确指定图像大小的图片，需解密文件来获取真实尺寸
            if (!(EnumType.SafeFileType.PICTURE.code == fileType && width > 0 && height > 0)) {
                // 未明确指定时长的音频，需解密文件来获取真实时长
                if (!(EnumType.SafeFileType.VOICE.code == fileType && durationMillis > 0)) {
                    // Reached for every video, for a picture unless both width and height are
                    // positive, and for a voice file unless its duration is positive; a picture
                    // given 800 by 600, for example, skips decryption entirely.
                    String password = null;
                    String fileDestPath = null;
                    String thumbDestPath = null;
                    String thumbRawDestPath = null;
                    try {
                        // The file password is the result of decrypting encryptKey with the
                        // current user's name; the same password later encrypts the video
                        // thumbnail.
                        password = EncDecUtil.decryptText(encryptKey,
                                PersonalService.getInstance(appContext).getUserName(appContext.getUserId()));

                        // Output paths reuse the stored file's name: the decrypted copy keeps the
                        // full name in the decrypted directory, while both thumbnail paths use the
                        // name without extension plus .jpg, one in the videos directory and one in
                        // the decrypted directory.
                        fileDestPath = PathConfig.getSafeDecryptedDir() + file.getName();
                        thumbDestPath = PathConfig.getSafeVideosDir() + FilesUtil.getFileNameWithoutExtension(file.getName()) + ".jpg";
                        thumbRawDestPath = PathConfig.getSafeDecryptedDir() + FilesUtil.getFileNameWithoutExtension(file.getName()) + ".jpg";

                        // 通过密钥解密文件
                        EncDecUtil.decryptFile(originPath, fileDestPath, password);
                    } catch (Exception e) {
                        Logger.e("Encrypt or decrypt in SafeFile constructor error:" + e.toString());
                        // Any failure in recovering the password or decrypting the file ends the
                        // constructor here, leaving width, height and duration as passed in and
                        // the thumbnail path as set above.
                        return;
                    }

                    // 获取文件原始宽高、时长等信息
                    if (fileType == EnumType.SafeFileType.PICTURE.code) {
                        // Width and height come from the decrypted copy and overwrite the values
                        // passed in, at least one of which was zero or less.
                        int[] w_h = ImageUtils.getImageSize(fileDestPath);
                        this.width = w_h[0];
                        this.height = w_h[1];
                    } else if (fileType == EnumType.SafeFileType.VIDEO.code) {
                        // Video duration is read with the same helper used for voice files, from
                        // the decrypted copy.
                        this.durationMillis = VoiceUtils.getAudioDuration(fileDestPath);
                        File thumbnailFile = new File(thumbDestPath);

                        int kind = MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
                        Bitmap bitmap = MediaUtils.getVideoThumbnail(fileDestPath, kind);
                        // The parent directory is created first so the encrypted thumbnail can be
                        // written. The plain thumbnail goes to the decrypted directory, the
                        // encrypted copy goes to the videos directory, and only the encrypted path
                        // is kept. A video no thumbnail can be made of keeps none.
                        thumbnailFile.getParentFile().mkdirs();
                        if (bitmap != null) {
                            // The plain image is written first because encryptFile reads it from
                            // thumbRawDestPath to produce the encrypted copy.
                            ImageUtils.saveBitmapPng(bitmap, thumbRawDestPath);
                            EncDecUtil.encryptFile(thumbRawDestPath, thumbDestPath, password);
                            this.thumbnailPath = thumbDestPath;
                        }
                    } else if (fileType == EnumType.SafeFileType.VOICE.code) {
                        // A voice file reaches here only with a duration of zero or less, which is
                        // replaced by the duration read from the decrypted copy.
                        this.durationMillis = VoiceUtils.getAudioDuration(fileDestPath);
                    }
                }
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Alias of setEncryptKey; getEncryptedKey likewise returns encryptKey.
     */
    public void setEncryptedKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Alias of setRemoteUrl.
     */
    public void setFileUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getActiveState() {
        return activeState;
    }

    public void setActiveState(int activeState) {
        this.activeState = activeState;
    }

    /**
     * Only the class and localId are compared; every other field, including name and path, is
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SafeFile safeFile = (SafeFile) o;
        if (getLocalId() != safeFile.getLocalId()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit localId into 32 bits by XOR of its two halves, so equal ids always give
        // equal hashes, as equals requires.
        return (int) (localId ^ (localId >>> 32));
    }

    public int getDecryptStatus() {
        return decryptStatus;
    }

    public void setDecryptStatus(int decryptStatus) {
        this.decryptStatus = decryptStatus;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Returns the description field; there is no separate link field.
     */
    public String getLinkUrl() {
        return description;
    }

    public void setLinkUrl(String description) {
        this.description = description;
    }

    /**
     * Voice, picture and video map to their folder codes; every other file type, including
     * documents and links, belongs to the text folder.
     */
    public int getFolderType() {
        if (fileType == EnumType.SafeFileType.VOICE.code) {
            return EnumType.FolderType.VOICE.code;
        } else if (fileType == EnumType.SafeFileType.PICTURE.code){
            return EnumType.FolderType.PICTURE.code;
        } else if (fileType == EnumType.SafeFileType.VIDEO.code){
            return EnumType.FolderType.VIDEO.code;
        } else {
            return EnumType.FolderType.TEXT.code;
        }
    }

    /**
     * Returns a file name, not a path. If the directory is missing, it is created and fileName is
     * returned unchanged; otherwise FilesUtil picks a name unique within that directory.
     */
    public String getLocalPath() {
        File dir = new File(PathConfig.secEmsImgDir);
        if (!dir.exists()) {
            dir.mkdirs();
            return fileName;
        } else {
            return FilesUtil.getUniqueFileName(dir, fileName);
        }
    }

    /**
     * Text and both link types forward the description field, pictures forward the thumbnail path,
     * which the full constructor sets to the stored picture path, and all other types forward the
     * stored file path.
     */
    @Override
    public String getForwardContent() {
        if (fileType == EnumType.SafeFileType.TEXT.code
                || fileType == EnumType.SafeFileType.LINK.code
                || fileType == EnumType.SafeFileType.LINKVIDEO.code) {
            return getLinkUrl();
        } else if (fileType == EnumType.SafeFileType.PICTURE.code) {
            return getThumbnailPath();
        } else {
            return getFilePath();
        }
    }

    @Override
    public long getForwardDuration() {
        // Converts milliseconds to whole seconds by integer division, so 2500 ms forwards as 2 and
        // anything under 1000 ms as 0.
        return getDurationMillis() / 1000;
    }

    @Override
    public int getForwardWidth() {
        // Narrowing cast from long to int.
        return (int)getWidth();
    }

    public int getHeightPixels() {
        return (int)getHeight();
    }

    @Override
    public int getForwardHeight() {
        return getHeightPixels();
    }

    @Override
    public long getForwardFileSize() {
        return getFileSize();
    }

    public String getEncryptedKey() {
        return getEncryptKey();
    }

    @Override
    public String getForwardPath() {
        // The forward path carries the encrypt key rather than a file location; the file location
        // travels through getForwardContent.
        return getEncryptedKey();
    }

    @Override
    public String getForwardType() {
        // Only TEXT and LINK get their own message types; every other type, LINKVIDEO included, is
        // sent as a local file.
        if (fileType == EnumType.SafeFileType.TEXT.code) {
            return EnumType.MessageType.TEXT.code;
        } else if (fileType == EnumType.SafeFileType.LINK.code) {
            return EnumType.MessageType.LINK.code;
        } else {
            return EnumType.MessageType.LOCAL_FILE.code;
        }
    }

    @Override
    public String getForwardFileName() {
        return getFileName();
    }
}
