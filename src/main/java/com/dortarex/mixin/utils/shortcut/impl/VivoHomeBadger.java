package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

/**
 * <br>功能简述:
 * VIVO
 */
public class VivoHomeBadger implements Badger {

}
