package com.dortarex.mixin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
