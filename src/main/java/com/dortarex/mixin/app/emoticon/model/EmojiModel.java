package com.dortarex.mixin.app.emoticon.model;

/**
 * 商店相关接口
 */
public interface EmojiModel {

}
