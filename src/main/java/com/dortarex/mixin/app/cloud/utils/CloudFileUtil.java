/*
 * Deletes the cloud decrypt directory on a pooled background thread, so clearCloudCache returns
 * before any file is removed and the caller cannot wait for it to finish.
 */
package com.dortarex.mixin.app.cloud.utils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

public class CloudFileUtil {
    /**
     * 清除加密可能占用的磁盘空间
     */
    public static void clearCloudCache(AppContext context){
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                FilesUtil.deletePath(PathConfig.getCloudDecryptDir(context));
            }
        });
    }

}
