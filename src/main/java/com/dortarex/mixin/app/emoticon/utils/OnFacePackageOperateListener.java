package com.dortarex.mixin.app.emoticon.utils;

import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;

/**
 * The operateType values are not defined here, so callers and implementers must agree on them.
 */
public interface OnFacePackageOperateListener {

    /**
     * 表情包操作接口。
     * @param bean 表情包的bean。
     * @param operateType 操作类型。
     */
    void onPackageOperate(FacesPackageBean bean, int operateType);
}
