/*
 * Holds one process-wide int status, created lazily. The value -1 means unset, and
 * BaseActivity.onCreate treats it as a restart that needs the start screen.
 */
package com.dortarex.mixin.base;

public class AppStatusManager {

    public static AppStatusManager instance;
    public int status = -1;

    private AppStatusManager(){

    }

    public static AppStatusManager getInstance(){
        if(instance == null){
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
