/*
 * Location tap callback that receives longitude before latitude, then the poi and address strings.
 */
package com.dortarex.mixin.app.message.listener;

/**
 * 位置点击
 */

public interface OnLocationClickListener {
    public void onLocationClick(double longitude, double latitude, String poi, String address);
}
