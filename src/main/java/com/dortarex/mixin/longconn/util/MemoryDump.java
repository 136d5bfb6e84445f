/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package com.dortarex.mixin.longconn.util;

public class MemoryDump {
}
