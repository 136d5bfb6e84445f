package com.dortarex.mixin.utils.shortcut;

/**
 * <br>功能简述:
 * 桌面图标徽章提示异常
 */
public class ShortcutBadgeException extends Exception {

}
