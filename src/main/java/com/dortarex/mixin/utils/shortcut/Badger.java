/*
 * Marker interface with no methods, implemented by each launcher badger class.
 */
package com.dortarex.mixin.utils.shortcut;

public interface Badger {
}
