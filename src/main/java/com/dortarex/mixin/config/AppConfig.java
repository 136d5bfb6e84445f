/*
 * Tuning values for socket retries and timeouts, keep-alive checks and reconnect back-off; the
 * fields are static but not final, so any code may change them at runtime.
 */
package com.dortarex.mixin.config;

public class AppConfig {

    /**
     * socket-发消息重试次数
     */
    public static int retryCount = 5;

    /**
     * socket-消息超时时间
     */
    public static int timeoutSeconds = 120;

    /**
     * 检查会话保持连接-把所有的消息接收一遍的线程个数
     */
    public static int maxThreads = 8;

    public static boolean enabled = false;
    /**
     * TCP模式下和服务端的检测时间
     */
    public static int intervalSeconds = 30;

    /**
     * TCP模式下断线重连的起始等待时间和最大等待时间(秒)
     */
    public static int defaultRetryDelay = 5;

    public static int maxRetryDelay = 300;

}
