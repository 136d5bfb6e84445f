/*
 * Mina session callbacks for the long connection. On creation it tunes the socket. Received
 * messages, already decoded to Strings by JsonDecoder, are handed to PollingUtils. When a session
 * closes, a pooled task waits three seconds. It then disconnects through LongConnManager if the
 * app is not resumed or the user is not logged in. Otherwise it reconnects using the host from
 * Urls and the push port from ServerConfig. Other events are only logged.
 */
package com.dortarex.mixin.longconn.handler;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.AbstractActivityLifecycleCallback;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;

public class MinaHandler implements IoHandler {


    @Override
    public void sessionCreated(IoSession session) {
        LogUtil.logDebug("dds_mina","MinaHandler:\nsessionCreated---"+session.getId());
        SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();

        // 2 * 1024 * 1024 is 2,097,152 bytes, used for both the socket receive buffer and Mina's
        // read buffer.
        cfg.setReceiveBufferSize(2 * 1024 * 1024);//设置接收缓冲区的大小
        cfg.setReadBufferSize(2 * 1024 * 1024);//设置读缓冲区的大小

        cfg.setKeepAlive(true);//保持连接
        // A linger of zero makes close discard unsent data and reset the connection instead of
        // waiting.
        cfg.setSoLinger(0);//关闭时立即断开
    }

    @Override
    public void sessionOpened(IoSession session) {
        LogUtil.logDebug("dds_mina","MinaHandler:\nsessionOpened---"+session.getId());
    }

    @Override
    public void sessionClosed(IoSession session) {
        LogUtil.logDebug("dds_mina","MinaHandler: sessionClosed---"+session.getId());

        // Runs off the I/O thread so the three-second sleep does not block Mina.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after the delay, so the app state at that moment decides between
                // reconnecting and disconnecting, not the state at close.
                if(!AbstractActivityLifecycleCallback.isAppResumed() || !SPConfig.isLoggedIn(AppContext.getInstance())){
                    LongConnManager.getInstance().disconnect();
                }else{
                    AppContext context = AppContext.getInstance();
                    String host = Urls.getInstance().getHost(true);
                    int port = ServerConfig.getPushPort();
                    LongConnManager.getInstance().connect(context,host, port);
                }
            }
        });
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        LogUtil.logDebug("dds_mina","MinaHandler:\nsessionIdle---"+session.getId());
    }

    @Override
    public void exceptionCaught(IoSession session, final Throwable cause) {
        LogUtil.logDebug("dds_mina","MinaHandler:\nexceptionCaught---"+cause.toString());
    }

    @Override
    public void messageReceived(IoSession session, final Object message) {
        LogUtil.logDebug("dds_mina","messageReceived:\n"+message.toString());
        // The cast relies on the decoder emitting only Strings.
        PollingUtils.onMessageReceived((String) message);
    }

    @Override
    public void messageSent(IoSession session, Object message) {
        LogUtil.logDebug("dds_mina","messageSent:\n"+message.toString());
    }

    @Override
    public void inputClosed(IoSession session) {
        // Closes once pending writes have flushed; sessionClosed then runs the reconnect logic.
        session.closeOnFlush(); //关闭会话

    }

}
