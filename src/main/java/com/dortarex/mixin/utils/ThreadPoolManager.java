/*
 * Holds two process-wide executors, created when the class loads. execute runs tasks concurrently
 * on a fixed pool, and executeInQueue runs them one at a time in submission order.
 */
package com.dortarex.mixin.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池: execute 在共享线程池中并发执行, executeInQueue 在单线程队列中按提交顺序依次执行
 */
public class ThreadPoolManager {

    /**
     * The pool has twice the core count, but at least 4 threads: 2 cores give 4, and 8 cores give
     * 16.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors() * 2));
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public static void executeInQueue(Runnable runnable) {
        queue.execute(runnable);
    }
}
