/*
 * Builds QR code PNG files for a user or a group. The payload is a fixed prefix plus an
 * AESImpl-encrypted identifier, and the file is named by the MD5 hex of the username or group id.
 * The generate methods resolve the path and payload, store the path on the bean, and call
 * createQrImage, which renders a 600-pixel code with an optional centred thumbnail.
 */
package com.dortarex.mixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.utils.encdec.impl.AESImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class QRCodeUtil {
    /**
     * Log tag for WriterException in createQrImage.
     */
    private static String TAG = "QRCodeUtil";

    /**
     * @param user       用户信息
     * @param isUserInfo 二维码是否插入头像
     * @return 是否生成成功
     */
    public static boolean generateUserQrCode(UserBean user, boolean isUserInfo) {
        AppContext appContext = AppContext.getInstance();
        try {
            // The MD5 hex of the username gives a stable 32-character file name per user.
            String image2Name = Md5Util.md5Hex(user.getUsername());
            String path = PathConfig.internalRootDir + appContext.getAccount() + "/Scanner/";
            String decodePath = path + image2Name;
            String qrMsg = "Example_SecretSMS_ID_"
                    + new AESImpl(16).encrypt(user.getUsername(), "YOUR_QR_CODE_KEY");
            // The Scanner directory must exist before the PNG is written into it.
            FilesUtil.ensureExternalDir(path);
            // Both image sources are null, so createQrImage draws only the code regardless of
            // isUserInfo.
            QRCodeUtil.createQrImage(qrMsg, decodePath, null, null, isUserInfo);
            // The generated file path is kept in the session token field of the bean.
            user.setSessionToken(decodePath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param createNewGroup
     * @return 是否生成成功
     */
    public static boolean generateGroupQrCode(FriendCircleGroup createNewGroup) {
        AppContext appContext = AppContext.getInstance();
        FriendGroupDB friendGroupDb = new FriendGroupDB(appContext);
        long gId = createNewGroup.getGroupId();
        long createId = createNewGroup.getCreateUserId();
        long userId = appContext.getUserId();
        // The file name is the MD5 hex of the group id as a decimal string.
        String md5Name = Md5Util.md5Hex(String.valueOf(createNewGroup.getGroupId()));
        String qrPath = PathConfig.friendCircleScanerDir + md5Name;
        File scannerDir = new File(PathConfig.friendCircleScanerDir);
        if (!scannerDir.exists()) {
            scannerDir.mkdirs();
        }
        String qrMsg;
        try {
            File file = new File(qrPath);
            // Creates an empty file first; createQrImage later writes the PNG to the same path.
            if (!file.exists()) {
                file.createNewFile();
            }
            // 格式为：前缀 + 加密后的 (群id)_(登陆用户id)_(群主id)
            qrMsg = "Example_GroupID_"
                    + new AESImpl(16).encrypt(gId + "_" + userId + "_" + createId, "YOUR_QR_CODE_KEY");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //下载群头像存入本地
        String groupAvatar = friendGroupDb.getGroupAvatar(userId, gId);
        // If no avatar is stored, the avatar value is used when its file name is non-empty;
        // otherwise the default avatar is used and saved.
        if (TextUtils.isEmpty(groupAvatar)) {
            String groupAvatarValue = friendGroupDb.getGroupAvatarValue(userId, gId);
            if (TextUtils.isEmpty(FilesUtil.getFileName(groupAvatarValue))) {
                //如果群头像未生成，则使用单独设置的默认头像
                groupAvatar = FilesUtil.getDefaultAvatarPath((Context) appContext, EnumType.CHATTYPE.PERSON.code);
                //更新群头像
                friendGroupDb.updateGroupAvatar(userId, gId, groupAvatar);
            } else {
                groupAvatar = groupAvatarValue;
            }
        }
        // A missing local file is downloaded from the group's avatar URL, and the result is saved
        // even when it is null after a failed download.
        if (!new File(groupAvatar).exists()) {
            try {
                groupAvatar = FilesUtil.downloadToFile(createNewGroup.getGroupAvatar(),
                        PathConfig.friendCirclePhotoDir, 1);
            } catch (AppException e) {
                groupAvatar = null;
                e.printStackTrace();
            }
            friendGroupDb.updateGroupAvatar(userId, createNewGroup.getGroupId(), groupAvatar);
        }
        createNewGroup.setExtraInfo(qrPath);
        // flag is false, so the resolved avatar is stored but not drawn into the code.
        QRCodeUtil.createQrImage(qrMsg, qrPath, groupAvatar, null, false);
        return true;
    }

    /**
     * 生成二维码的bitmap
     *
     * @param content        要生成二维码的信息
     * @param newFilePath    生成二维码存在本地的路径
     * @param imgFilePath    头像在本地的路径
     * @param thumbnailInput 头像的inputStream流
     * @param flag           二维码是否插入头像 true ： 带头像  false：不带头像
     */
    public static boolean createQrImage(String content, String newFilePath,
                                        String imgFilePath, InputStream thumbnailInput, boolean flag) {
        // Empty or null content is the only case that returns false; exceptions below are logged
        // and still give true.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            int qrcodeSize = 600;
            Bitmap bitmap = EncodingHandler.createQrBitmap(content, qrcodeSize);
            // A blank bitmap of the same size and config gets the code and, optionally, the
            // thumbnail on top.
            Bitmap bitmapMerge = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(bitmapMerge);
            canvas.drawBitmap(bitmap, 0, 0, null); //将二维码画在画布左上角
            // A centre image is drawn only when flag is set and at least one image source is
            // given.
            if (flag && (imgFilePath != null || thumbnailInput != null)) {
                //create thumbnail
                String thumbnailPath = null;
                // Names already ending ".jpg" keep their name, so "head.jpg" gives
                // "thumb_head.jpg", while "head.png" gives "thumb_head.png.jpg".
                if (imgFilePath != null) {
                    String fileType = FilesUtil.getFileName(imgFilePath);
                    if (fileType.endsWith(".jpg")) {
                        thumbnailPath = FilesUtil.getParentPath(imgFilePath) + "thumb_" + FilesUtil.getFileName(imgFilePath);
                    } else {
                        thumbnailPath = FilesUtil.getParentPath(imgFilePath) + "thumb_" + FilesUtil.getFileName(imgFilePath) + ".jpg";
                    }
                }
                ImageUtils.decodeStreamToFile(thumbnailInput, imgFilePath, thumbnailPath, 85, 85);
                Bitmap bitmapUser = BitmapFactory.decodeFile(thumbnailPath);

                int widthUser = bitmapUser.getWidth();
                int heightUser = bitmapUser.getHeight();
                int widthQr = bitmap.getWidth();
                int heightQr = bitmap.getHeight();
                //调整位置（居中位置）
                int adjustWidth = widthQr / 2 - widthUser / 2;
                int adjustHeigh = heightQr / 2 - heightUser / 2;
                canvas.drawBitmap(bitmapUser, adjustWidth, adjustHeigh, null);
            }
            // Saves the merged bitmap, not the bare code, as PNG at newFilePath.
            ImageUtils.saveBitmapPng(bitmapMerge, newFilePath);

        } catch (WriterException e) {
            LogUtil.logError(TAG, e.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
}
