/*
 * Pool settings: at most one thread, with keep-alive measured in hours.
 */
package com.dortarex.mixin.lib.okserver.upload;

import java.util.concurrent.TimeUnit;

public class UploadThreadPool {
    private static final TimeUnit keepAliveUnit = TimeUnit.HOURS;

    private int maxThreads = 1;

}
