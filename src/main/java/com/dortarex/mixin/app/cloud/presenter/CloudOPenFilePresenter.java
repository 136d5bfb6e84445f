/*
 * Empty marker interface for the cloud file-opening presenter.
 */
package com.dortarex.mixin.app.cloud.presenter;

public interface CloudOPenFilePresenter {//打开文件
}
