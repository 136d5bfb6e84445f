/*
 * Declares an empty class with no members.
 */
package com.dortarex.mixin.app.message.utils;

public class PickerUtil {
}
