/*
 * Callback that reports one cloud item together with its int check state.
 */
package com.dortarex.mixin.app.cloud.utils;

import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;

public interface OnCloudItemCheckListener {
    public void onItemChecked(CloudBaseInfo itemInfo, int checked);
}
