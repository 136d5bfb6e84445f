package com.dortarex.mixin.app.message.bean;

/**
 * Anything whose letter text can be read through getContent.
 */
public interface ILetter {
	String getContent();
}
