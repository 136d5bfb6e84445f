/*
 * Callback pair for a user's answer to an invitation, each identified by an int cid.
 */
package com.dortarex.mixin.app.message.listener;

/**
 * 拒绝或接受邀请
 */

public interface AgreeLister {
    public void onAgree(int cid);

    public void onRefuse(int cid);
}
