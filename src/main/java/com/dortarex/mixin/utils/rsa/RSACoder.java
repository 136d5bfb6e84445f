/*
 * Declares an empty public class in the rsa package, with no members.
 */
package com.dortarex.mixin.utils.rsa;

public class RSACoder {
}
