/*
 * Declares an empty utility class that has no fields or methods.
 */
package com.dalsanor.gpslib.utils;

public class LocationUtils {
}
