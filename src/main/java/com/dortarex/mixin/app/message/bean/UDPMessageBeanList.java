package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * 消息列表
 */
public class UDPMessageBeanList extends BaseBean{
}
