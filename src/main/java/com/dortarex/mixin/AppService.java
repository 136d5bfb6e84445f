/*
 * Lazily creates one process-wide AppService bound to the AppContext given first. Its one query
 * returns the current user's lock timeout from LockScreenTimeDb, keyed by AppContext's user id.
 */
package com.dortarex.mixin;

import com.dortarex.mixin.dbhelper.LockScreenTimeDb;

public class AppService {

    private static AppService instance;
    private AppContext appContext;
    private LockScreenTimeDb lockScreenTimeDb;

    private AppService(AppContext appContext) {
        this.appContext = appContext;
        lockScreenTimeDb = new LockScreenTimeDb(appContext);
    }

    public static AppService getInstance(AppContext appContext) {
        // Double-checked creation: the argument is used only on the first call, and AppContext
        // arguments passed later are ignored.
        if (instance == null) {
            synchronized (AppService.class) {
                if (instance == null) {
                    instance = new AppService(appContext);
                }
            }
        }
        return instance;
    }

    public int getLockTimeout() {
        // The user id is read on each call, so a change of login is picked up.
        return lockScreenTimeDb.queryLockTime(appContext.getUserId());
    }
}
