/*
 * Builds filesystem path strings for the app's storage. The fixed roots are computed once, during
 * class initialization, from the AppContext files directory and from external storage. Per-account
 * paths are rebuilt on every call from the current account name, so they follow a change of
 * account. The methods only build strings and create no directories.
 */
package com.dortarex.mixin.config;

import android.os.Environment;

import com.dortarex.mixin.AppContext;

public class PathConfig {
    /**
     * Runs during class initialization, so AppContext.getInstance() must already return a usable
     * instance when PathConfig is first referenced.
     */
    public static final String internalRootDir = AppContext.getInstance().getFilesDir().getAbsolutePath() + "/ExampleCorp/Mixin/";
    public static final String externalRootDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleCorp/Mixin/";
    public static final String tempDir = externalRootDir + "Temp/";
    public static final String apkDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleCorp/apk/";
    public static final String secEmsImgDir = Environment.getExternalStorageDirectory() + "/SecEMS_IMG/";
    public static final String secEmsDir = Environment.getExternalStorageDirectory() + "/SecEMS/";
    public static final String friendCirclePhotoDir = internalRootDir + "FriendCircle/Photo/";
    public static final String friendCircleScanerDir = internalRootDir + "FriendCircle/Scaner/";

    public static String getSourceDir(AppContext context) {
        String on = context.getAccount();
        // E.g. account u1 gives internalRootDir + "u1/MSource/"; the empty string adds nothing,
        // and a null account would produce a "null" segment.
        return internalRootDir + "" + on + "/MSource/";
    }

    public static String getDecryptDir(AppContext context) {
        String on = context.getAccount();
        return internalRootDir + "" + on + "/Decrypt/";
    }

    public static String getFriendChartDir(AppContext context) {
        return context.getFilesDir() + "" + "FriendCircle/FriendChart/";
    }

    /**
     * Returned without a trailing slash; each public getter below appends its own "/Name/".
     */
    private static String getSafeDir() {
        String on = AppContext.getInstance().getAccount();
        return internalRootDir + "" + on + "/Safe";
    }

    public static String getSafeDecryptedDir() {
        return getSafeDir() + "/SafeDecrypted/";
    }

    public static String getSafePicturesDir() {
        return getSafeDir() + "/Pictures/";
    }

    public static String getSafeVideosDir() {
        return getSafeDir() + "/Videos/";
    }

    public static String getSafeVoicesDir() {
        return getSafeDir() + "/Voices/";
    }

    public static String getSafeOtherDir() {
        return getSafeDir() + "/Other/";
    }

    public static String getCloudUploadTempDir(AppContext context) {
        String on = context.getAccount();
        return internalRootDir + "" + on + "/Cloud/UploadTemp/";
    }

    public static String getCloudDecryptDir(AppContext context) {
        String on = context.getAccount();
        // The Descrypt segment is kept as spelled; changing it would point at a different folder
        // from the one already holding files.
        return internalRootDir + "" + on + "/Cloud/Descrypt/";
    }

    public static String getFacePkgZipDir(){
        final String account = AppContext.getInstance().getAccount();
        return PathConfig.internalRootDir+account+"/FacePkgZip/";
    }
}
