/*
 * Holds the Base64 alphabet and pad character that both stream classes read.
 */
package com.dortarex.mixin.utils.aes;

public class Shared {

	static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static char padChar = '=';
}
