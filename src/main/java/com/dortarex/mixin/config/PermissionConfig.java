/*
 * Declares an empty class PermissionConfig with no members.
 */
package com.dortarex.mixin.config;

public class PermissionConfig {
}
