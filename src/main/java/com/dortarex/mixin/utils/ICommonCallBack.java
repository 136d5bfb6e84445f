/*
 * Empty callback interface that declares no methods at all.
 */
package com.dortarex.mixin.utils;

public interface ICommonCallBack {
}
