package com.dortarex.mixin.utils;

/**
 * Declares no members.
 */
public class PropertiesUtil {
}
