package com.dortarex.mixin.app.cloud.presenter;

/**
 * 移动文件
 */
public interface MoveFilePresenter {
}
