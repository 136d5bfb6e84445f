/*
 * Declares an interface with no members, which MessageModelImpl implements.
 */
package com.dortarex.mixin.app.message.model;

public interface MessageModel {
}
