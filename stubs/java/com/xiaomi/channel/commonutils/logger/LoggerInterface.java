// Stand-in for com.xiaomi.channel.commonutils.logger.LoggerInterface (Xiaomi MiPush SDK, a vendor push service).
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content, Throwable t);

    void log(String content);
}
