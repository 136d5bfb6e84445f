package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 *
 * Deprecated:
 * LG
 */
@Deprecated
public class LGHomeBadger implements Badger {
}
