package com.veltanix.tpn;

/**
 * Automatically generated file. DO NOT MODIFY
 *
 */
public final class R {
}
