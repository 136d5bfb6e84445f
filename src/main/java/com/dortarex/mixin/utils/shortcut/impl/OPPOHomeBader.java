/*
 * Holds a static lastBadgeCount shared by all instances, starting at -1.
 */
package com.dortarex.mixin.utils.shortcut.impl;

import com.dortarex.mixin.utils.shortcut.Badger;

public class OPPOHomeBader implements Badger {
    private static int lastBadgeCount = -1;

}
