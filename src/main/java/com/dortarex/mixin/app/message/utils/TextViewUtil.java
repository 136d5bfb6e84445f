/*
 * Package-wide state for the phone-number dialog: one shared showBottomDialog instance and a flag
 * that DialSpan checks before opening it.
 */
package com.dortarex.mixin.app.message.utils;

public class TextViewUtil {
    //用于控制showBottomDialog只出现1次
    static boolean dialogShown = false;

    static showBottomDialog dialog = new showBottomDialog();

    /**
     * Flips rather than clears, so each close path must call it exactly once to bring the flag
     * back to false.
     */
    public static void toggleDialogShown() {
        dialogShown = !dialogShown;
    }
}
