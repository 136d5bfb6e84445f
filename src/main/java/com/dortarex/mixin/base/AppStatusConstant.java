/*
 * Declares no members; the class body is empty.
 */
package com.dortarex.mixin.base;

public class AppStatusConstant {
}
