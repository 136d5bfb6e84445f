package com.dortarex.mixin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holder for permission name constants. It declares none.
   */
  public static final class permission {
  }
}
