/*
 * Holds one static Hashtable that maps string keys to LogUtil instances.
 */
package com.dalsanor.gpslib.utils;

import java.util.Hashtable;

public class LogUtil {
    private static Hashtable<String, LogUtil> instances = new Hashtable<>();
}
