/*
 * Holds three private static settings, with no methods that read them.
 */
package com.dortarex.mixin.utils.rsa;

public class RSA_java {
    private static String algorithm = "AES";
    private static int keySize = 16;
    private static String defaultValue = "0";
}
