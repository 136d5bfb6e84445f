/*
 * Empty class, declaring no fields, constructors or methods.
 */
package com.dortarex.mixin.utils;

public class FileDigest {
}
