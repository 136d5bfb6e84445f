/*
 * Holds static values computed once when the class loads: the database file path, the backup
 * directory and the current user's name, looked up by the user id from AppContext.
 */
package com.dortarex.mixin.utils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.user.PersonalService;

public class BackupAndRecover {

    private static String key = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private static String iv = "aaaaaaaaaaaaaaaa";

    private static AppContext appContext = AppContext.getInstance();
    private static String dbPath = StorageUtils.getDatabasesDir() + "dortarex_mixin.db";
    private static String backupDir =  StorageUtils.getBackupDir();
    private static String personalData = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
}
