/*
 * Copies a group file's record into the safe box database, re-encrypting its type string under the
 * current user's key. getInstance lazily creates one shared instance; its SafeDb and
 * FriendCircleFileDb are built from the first AppContext passed. saveToSafe decrypts the group
 * alias into a group key and uses it to decrypt the file's mime type. It encrypts the result with
 * the user name, saves a SafeFile under the next free id, then updates the group file's media
 * info.
 */
package com.dortarex.mixin.dbhelper.friend;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.safe.SafeDb;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

/**
 * 类描述：转存群组文件到保险箱的类
 */
public class GroupToSafe {
    private static GroupToSafe instance;
    private AppContext appContext;

    private SafeDb safeDb;
    private FriendCircleFileDb friendCircleFileDb;
    private String userKey;

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static GroupToSafe getInstance(AppContext appContext) {
        if (null == instance) {
            instance = new GroupToSafe(appContext);
        }
        return instance;
    }

    private GroupToSafe(AppContext appContext) {
        this.appContext = appContext;
        this.safeDb = new SafeDb(appContext);
        this.friendCircleFileDb = new FriendCircleFileDb(appContext);
    }

    public void saveToSafe(FriendCircleFile f, String path) {
        try {
            // The user key is re-read on each call, so a user switch takes effect without
            // recreating the instance.
            userKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
            String keyAlias = GroupService.getInstance(appContext).getGroupAlias(appContext.getUserId(), f.getGroupId());
            String signMd5 = EncDecUtil.aesDecryptDefault(keyAlias, "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");

            String encryptType = EncDecUtil.aesEncrypt(EncDecUtil.aesDecryptDefault(f.getMimeType(), signMd5), userKey);

            // The new id is the largest stored id plus one, for example 12 gives 13.
            int fileId = safeDb.getMaxFileId() + 1;
            SafeFile file = new SafeFile(fileId, EnumType.FolderType.FRIEND.code, "Group Files",
                    f.getLocalPath(), path,
                    f.getTotalSize(), f.getModifiedTime(),
                    f.getOwnerId(), f.getGroupId(),
                    encryptType, "", f.getProgress(), "", EnumType.SafeFromWhere.Group.source, EnumType.SafeFileFromType.FriendCircle.code);
            safeDb.saveFile(file);

            /* 更新加密后的媒体信息 */
            this.friendCircleFileDb.updateMediaInfo(appContext.getUserId(), f.getFileId(), f.getGroupId(), file.getWidth(), file.getHeightPixels(), file.getDurationMillis());

        } catch (Exception e) {
            // A failure after saveFile leaves the safe row saved without the media update.
            e.printStackTrace();
        }
    }
}
