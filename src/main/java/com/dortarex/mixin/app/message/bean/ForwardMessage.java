/*
 * Read-only contract for forwardable content: text, path, type, duration, width, height, file size
 * and file name.
 */
package com.dortarex.mixin.app.message.bean;

public interface ForwardMessage {
    String getForwardContent();
    String getForwardPath();
    String getForwardType();
    long getForwardDuration();
    int getForwardWidth();
    int getForwardHeight();
    long getForwardFileSize();
    String getForwardFileName();
}
