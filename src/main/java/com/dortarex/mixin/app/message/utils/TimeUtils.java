/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortarex.mixin.app.message.utils;

public class TimeUtils {
}
