/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dortarex.mixin.utils.encdec.liyun;

public class AES_Java {
}
