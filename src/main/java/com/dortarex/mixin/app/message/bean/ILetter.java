package com.dortarex.mixin.app.message.bean;

/**
 * Anything with an index letter, read through getLetter.
 */
public interface ILetter {
	String getLetter();
}
