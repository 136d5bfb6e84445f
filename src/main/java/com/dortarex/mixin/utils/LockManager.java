/*
 * Singleton holding one ReentrantLock. The static lock field stays null until getInstance first
 * builds the instance, and unlock() must come from the thread holding the lock.
 */
package com.dortarex.mixin.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockManager {

    public static Lock lock;

    private LockManager(){
        lock = new ReentrantLock();
    }

    public static LockManager getInstance() {
        return LockManager.Holder.INSTANCE;
    }

    public void lock(){
        lock.lock();
    }

    public void unlock(){
        lock.unlock();
    }

    private static class Holder {
        static LockManager INSTANCE = new LockManager();
    }

}
