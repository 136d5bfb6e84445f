/*
 * Push channel kinds, each paired with a fixed integer code.
 */
package com.dortarex.mixin.otherpush;

public enum PushType {

    // 推送通道类型
    TPN(0), HUAWEI(1), XIAOMI(2), MEIZU(3), FCM(4);

    public final int code;

    private PushType(int code) {
        this.code = code;
    }
}
