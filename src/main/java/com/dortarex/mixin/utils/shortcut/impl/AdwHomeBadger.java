package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 * <br>功能简述:
 * 控制HOME键徽章
 */
public class AdwHomeBadger implements Badger {

}
