// Stand-in for com.xiaomi.mipush.sdk.Logger (Xiaomi MiPush SDK, a vendor push service): holds the SDK log sink.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public final class Logger {

    private static LoggerInterface logger;

    private Logger() {
    }

    public static void setLogger(Context context, LoggerInterface newLogger) {
        // Only kept; MiPush would write its logs here.
        logger = newLogger;
    }
}
