package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 * 小米
 */
@Deprecated
public class XiaomiHomeBadger implements Badger {
}
