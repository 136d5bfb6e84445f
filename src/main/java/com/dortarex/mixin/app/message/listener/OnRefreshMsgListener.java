/*
 * Marker interface that declares no methods, so implementing it adds no obligations.
 */
package com.dortarex.mixin.app.message.listener;

public interface OnRefreshMsgListener {

}
