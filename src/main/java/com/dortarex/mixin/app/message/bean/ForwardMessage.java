package com.dortarex.mixin.app.message.bean;

/**
 * Fields a message supplies when it is forwarded.
 */
public interface ForwardMessage {
    long getForwardId();
    String getForwardPath();
    String getForwardType();
    String getForwardContent();
    String getForwardUrl();
    long getForwardTime();
    int getForwardChatType();
    int getForwardViewType();
}
