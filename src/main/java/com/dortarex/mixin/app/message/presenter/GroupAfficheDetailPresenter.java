package com.dortarex.mixin.app.message.presenter;

/**
 * @ClassName: GroupAfficheDetailPresenter
 * @Description: DetailPresenter接口
 */
public interface GroupAfficheDetailPresenter {
}
