/*
 * Opens one TLS socket connection through Apache MINA and logs the user in over it. connect clears
 * the stopped flag and hands a ConnectThread to a single-thread executor. That task loads the
 * certificates, builds the connector with its filters, retries until it gets a session or stop is
 * called, and then writes a LoginBean. The connector, session and stopped flag are static, so
 * every ConnManager instance shares them, while lock orders the flag against stop.
 */
package com.dortarex.mixin.longconn;

import android.content.Context;
import android.util.Log;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.longconn.bean.LoginBean;
import com.dortarex.mixin.longconn.codec.AppCodecFactory;
import com.dortarex.mixin.longconn.handler.MinaHandler;
import com.dortarex.mixin.longconn.heartbeat.KeepAliveMessageFactoryImpl;
import com.dortarex.mixin.longconn.util.SslUtil;
import com.dortarex.mixin.utils.LockManager;
import com.dortarex.mixin.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ConnManager {

    private static NioSocketConnector connector;
    private static IoSession session;
    private final Object lock = new Object();
    /**
     * Stays true until connect runs; connectWithRetry loops only while it is false.
     */
    private static Boolean stopped = true;
    private ConnectThread connectThread;
    private ExecutorService executor;

    public ConnManager() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Setting stopped first ends any retry loop at its next check. The executor is shut down only
     * while the connect task is still alive.
     */
    public synchronized void stop(){
        synchronized (lock) {
            stopped = true;
            if (session != null) {
                session.closeOnFlush();
            }
            if (connector != null) {
                connector.dispose(true);
                connector = null;
            }
            if (connectThread != null && connectThread.isAlive()) {
                executor.shutdown();
                connectThread = null;
            }
        }
    }

    /**
     * Needs a connector and a session that is connected or active, so it turns false as soon as
     * stop nulls the connector.
     */
    public boolean isConnected() {
        return (connector != null && session != null && (session.isConnected() || session.isActive()));
    }

    /**
     * With no session the object is dropped without notice.
     */
    public void send(Object obj){
        if (session != null) {
            session.write(obj);
        }
    }

    /**
     * Each call submits another task to the same executor, which runs the tasks one after another.
     */
    public synchronized void connect(AppContext ctx, String host, int port){
        synchronized (lock) {
            stopped = false;
            connectThread = new ConnectThread(ctx, host, port);
            executor.submit(connectThread);
        }
    }

    /**
     * In this code it is submitted to the executor as a task and never started as a thread of its
     * own.
     */
    public class ConnectThread extends Thread {
        AppContext context;
        String host;
        int port;
        ConnectThread(AppContext ctx, String host, int port){
            this.context = ctx;
            this.host = host;
            this.port = port;
        }
        @Override
        public void run() {
            LogUtil.logDebug("dds_mina", "ConnManager connect start....");
            initConnector();

        }

        /**
         * Loads the CA certificate from assets and the user's PKCS#12 file from
         * Cert2/<userId>/cacert.p12 in private storage. If either one fails to open, the attempt
         * ends without connecting. An existing connector is reused: it reconnects and logs in
         * again only if the connector is inactive or the session is missing or disconnected.
         */
        public void initConnector() {
            InputStream cacert = null;
            InputStream p12 = null;
            try {
                cacert = context.getAssets().open("cacert130.crt");
                File f2 = context.getDir("Cert2", Context.MODE_PRIVATE);
                File f3 =  new File(f2, String.valueOf(context.getUserId()));
                File f4 = new File(f3, "cacert.p12");
                p12 = new FileInputStream(f4);
                LogUtil.logInfo("dds_mina", "ConnManager：cacert and p12 init success!");
            } catch (IOException e) {
                LogUtil.logError("dds_mina", "ConnManager：init failed!");
                return;
            }

            // Filter order: SSL first so the codec sees plain bytes, then the codec, then
            // heartbeat on decoded messages. A null SslFilter ends the attempt without connecting.
            if (connector == null) {
                // 创建一个非阻塞的客户端程序
                connector = new NioSocketConnector(1);
                // 设置链接超时时间
                connector.setConnectTimeoutMillis(5000);
                // SslUtil builds the filter from both certificate streams.
                SslFilter sslFilter = SslUtil.createSslFilter(cacert, p12, "123456");
                if (sslFilter == null){
                    LogUtil.logError("dds_mina", "ConnManager：ssl filter init failed!");
                    connector.dispose();
                    connector = null;
                    return;
                }
                connector.getFilterChain().addLast("SSL", sslFilter);
                //设置编码器
                connector.getFilterChain().addLast(
                        "codec",
                        new ProtocolCodecFilter(new AppCodecFactory()));
                //心跳保持机制
                KeepAliveMessageFactoryImpl heartBeatFactory = new KeepAliveMessageFactoryImpl();
                KeepAliveFilter heartBeat  = new KeepAliveFilter(heartBeatFactory);
                //设置是否forward到下一个filter
                heartBeat.setForwardEvent(false);
                //设置心跳频率
                heartBeat.setRequestInterval(20);
                //设置心跳超时后的处理方式
                heartBeat.setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.LOG);
                // Interval and timeout are in seconds: a ping goes out after 20 idle seconds, and
                // a reply missing 3 seconds later is only logged, not closed.
                heartBeat.setRequestTimeout(3);
                //设置保持连接
                connector.getSessionConfig().setKeepAlive(true);
                //将心跳保持过滤器加入到过滤器链中
                connector.getFilterChain().addLast("heartbeat",heartBeat );
                connector.setHandler(new MinaHandler());
                synchronized (lock) {
                    // stopped while it was built: stop found no connector to dispose, and the next
                    // connect would reuse this one, with this user's certificate
                    if (stopped && connector != null) {
                        connector.dispose();
                        connector = null;
                        return;
                    }
                }
                LogUtil.logDebug("dds_mina", "ConnManager init success....");
                // Login runs straight after the loop. If the loop ended because of stop, login
                // writes only when a session exists.
                connectWithRetry();
                login();
            } else {
                if (!connector.isActive() || session == null || !session.isConnected()) {
                    connectWithRetry();
                    login();
                }
            }
        }

        /**
         * Each attempt waits up to 5000 ms and each failure sleeps another 5000 ms, so a host that
         * never answers is retried about every 10 seconds.
         */
        public void connectWithRetry() {
            while (!stopped) {
                try {
                    ConnectFuture connectFuture = connector
                            .connect(new InetSocketAddress(host, port));// connect是异步的
                    // 等待连接创建完成
                    connectFuture.awaitUninterruptibly (5000);
                    // A timed-out or refused attempt is turned into an exception, so the catch
                    // block handles the pause and the retry.
                    if (!connectFuture.isConnected()) {
                        Log.i("dds_mina", "连接超时...");
                        throw new Exception("time out");
                    }
                    // 获得session
                    session = connectFuture.getSession();
                    LogUtil.logDebug("dds_mina", "session:" + ((session == null) ? "null" : session.toString()));
                    LogUtil.logDebug("dds_mina", "TCP 客户端启动");
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Log.i("dds_mina", "TCP 重新连接");
                    LogUtil.logDebug("dds_mina", "ConnManager connect....");
                }
            }
        }

        /**
         * Holds the LockManager lock while it reads the session id and the last sync, person,
         * group and notify times for this user. The login is written only when a session exists.
         */
        public void login() {
            LockManager.getInstance().lock();
            UserDataDB userDataDB = new UserDataDB(context);
            String sessionId = SPConfig.getMixinSessionId(context);
            long lastPullTime = MessageService.getInstance(context).getLastSyncTime(context.getUserId());
            long lastMessagePersonTime = userDataDB.getLastPersonMessageTime(context.getUserId());
            long lastMessageGroupTime = userDataDB.getLastGroupMessageTime(context.getUserId());
            long lastNotifyTime = userDataDB.getLastNotifyTime(context.getUserId());
            LoginBean login = new LoginBean("login", context.getUserId(), sessionId, lastPullTime,
                    lastMessagePersonTime,lastMessageGroupTime, lastNotifyTime);

            LogUtil.logInfo("dds_mina", "连接时间"+ lastMessageGroupTime);
            if (session != null) {
                LogUtil.logInfo("dds_mina", "login sessionId: ***");
                session.write(login);
                LogUtil.logDebug("dds_mina", "ConnManager login....");
            }
            LockManager.getInstance().unlock();
        }

    }

}
