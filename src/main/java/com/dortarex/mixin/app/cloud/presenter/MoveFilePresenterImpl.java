/*
 * Empty implementation of MoveFilePresenter, adding no fields or behaviour.
 */
package com.dortarex.mixin.app.cloud.presenter;

public class MoveFilePresenterImpl implements MoveFilePresenter {
}
