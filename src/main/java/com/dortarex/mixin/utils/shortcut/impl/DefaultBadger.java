package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 *
 * 默认实现
 *
 *
 */
public class DefaultBadger implements Badger {
}
