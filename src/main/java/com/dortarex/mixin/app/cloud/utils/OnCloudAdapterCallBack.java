/*
 * Callback that hands over loaded cloud items, keyed by long in a LongSparseArray.
 */
package com.dortarex.mixin.app.cloud.utils;

import android.support.v4.util.LongSparseArray;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

public interface OnCloudAdapterCallBack {

    public void onItemsLoaded(LongSparseArray<CloudBaseInfo> itemList);

}
