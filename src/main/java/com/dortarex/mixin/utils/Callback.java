/*
 * A callback interface with one method that takes no arguments and returns nothing.
 */
package com.dortarex.mixin.utils;

public interface Callback {

	void onCallback();

}
