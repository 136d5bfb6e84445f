package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 * 新版HTC 桌面图标徽章提示
 */
public class NewHtcHomeBadger implements Badger {

}
