package com.dortarex.mixin.base;

/**
 * This interface should be implemented by Activity that contains Fragment
 * It helps communication from Fragment to Activity.
 */
public interface BaseFragmentCallback {
    /**
     * className is the sender's simple class name. methodName carries the msgId passed to
     * notifyActivity.
     */
    void onCallback(String className, int methodName, Object obj);
}
