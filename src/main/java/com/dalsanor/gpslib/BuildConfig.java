package com.dalsanor.gpslib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
