/*
 * Supplies heartbeat messages to an Apache MINA keep-alive filter. Each outgoing request is the
 * single HeartBeat created in the constructor, any received HeartBeat counts as a request, and
 * nothing is ever recognised or built as a response.
 */
package com.dortarex.mixin.longconn.heartbeat;

import com.dortarex.mixin.longconn.bean.HeartBeat;
import com.dortarex.mixin.utils.LogUtil;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * keepAlive报文的处理类
 */
public class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

    private HeartBeat heartBeat;

    public KeepAliveMessageFactoryImpl() {
        heartBeat = new HeartBeat("ping");
    }

    /**
     * 判断是否为心跳请求
     */
    @Override
    public boolean isRequest(IoSession session, Object message) {
        if (message instanceof HeartBeat) return true;
        return false;
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        return false;
    }

    /**
     * 获取心跳信息
     */
    @Override
    public Object getRequest(IoSession session) {
        LogUtil.logDebug("dds_mina","getRequest heartBeat.... ");
        return heartBeat;
    }

    /**
     * With isResponse always false, returning null here means no reply object is produced for a
     * received heartbeat.
     */
    @Override
    public Object getResponse(IoSession session, Object message) {
        return null;
    }
}
