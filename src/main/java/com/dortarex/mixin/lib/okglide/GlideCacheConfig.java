/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortarex.mixin.lib.okglide;

public class GlideCacheConfig {
}
