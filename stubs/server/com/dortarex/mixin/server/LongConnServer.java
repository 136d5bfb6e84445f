/*
 * Runs a MINA acceptor whose chain decrypts TLS, splits frames in FrameCodec and hands each JSON
 * object to received, which first checks a login frame against the store's session and the
 * certificate's common name, then calls the chained handler for the frame's type while holding the
 * store's lock. A logged-in connection is kept in online by user id, with its session id as an
 * attribute, so push and endSession can find it. A closed or ended connection is removed only if
 * it is still the one mapped, which leaves a newer login in place. Frames sent before a successful
 * login reach no handler.
 */
package com.dortarex.mixin.server;

// Stands in for the app's long-connection server (longconn/ConnManager connects to it): MINA over
// TLS on its own port, the client certificate from this CA required. A frame is a 4-byte
// big-endian total length (the 4 bytes included) and UTF-8 JSON. The app sends {"type":"login",
// "session_id":...,"lastPersonMsgTime":...}, {"type":"ping"} and the frames the areas handle with
// on(type, ...) (login, msg_read, update_msg_status, ...); the server pushes
// {"action":...,"data":{...}} to a logged-in user.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class LongConnServer {

    /** A frame type the app sends: handled for the user its connection logged in as. */
    public interface FrameHandler {
        void handle(ServerStore.Account user, JsonObject frame) throws Exception;
    }

    private static final String USER = "user";
    private static final String SESSION = "session_id";
    private final MixinServer server;
    private final Map<Long, IoSession> online = new ConcurrentHashMap<>();
    private final Map<String, FrameHandler> handlers = new ConcurrentHashMap<>();
    private NioSocketAcceptor acceptor;

    LongConnServer(MixinServer server) {
        this.server = server;
    }

    /** Handles the frames of this type ("msg_read", ...) from logged-in users, after the handlers given before. */
    public void on(String type, FrameHandler handler) {
        handlers.merge(type, handler, (before, next) -> (user, frame) -> {
            before.handle(user, frame);
            next.handle(user, frame);
        });
    }

    public boolean isOnline(long userId) {
        IoSession session = online.get(userId);
        return session != null && session.isConnected();
    }

    /** Pushes {"action":action,"data":data} to the user; false when the user is not connected. */
    public boolean push(long userId, String action, Object data) {
        IoSession session = online.get(userId);
        if (session == null || !session.isConnected()) return false;
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", action);
        message.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
        session.write(MixinServer.GSON.toJson(message));
        return true;
    }

    /** Pushes "logout" to and closes the user's connection if it logged in with this session. */
    void endSession(long userId, String sessionId) {
        IoSession session = online.get(userId);
        if (session != null && sessionId.equals(session.getAttribute(SESSION))) {
            push(userId, "logout", null);
            online.remove(userId, session);
            session.closeOnFlush();
        }
    }

    int port() {
        return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
    }

    void listen(String host, int port, SSLContext tls) throws Exception {
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        SslFilter ssl = new SslFilter(tls);
        ssl.setNeedClientAuth(true);
        acceptor.getFilterChain().addLast("ssl", ssl);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FrameCodec()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                received(session, JsonParser.parseString((String) message).getAsJsonObject());
            }

            @Override
            public void sessionClosed(IoSession session) {
                Object user = session.getAttribute(USER);
                if (user != null) online.remove((Long) user, session);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                session.closeNow();
            }
        });
        acceptor.bind(new InetSocketAddress(host, port));
    }

    void stop() {
        if (acceptor != null) acceptor.dispose(false);
    }

    private void received(IoSession session, JsonObject frame) throws Exception {
        String type = frame.has("type") ? frame.get("type").getAsString() : "";
        if ("login".equals(type) && !login(session, frame.has(SESSION) ? frame.get(SESSION).getAsString() : "")) {
            return;
        }
        Object userId = session.getAttribute(USER);
        FrameHandler handler = handlers.get(type);
        if (userId == null || handler == null) return;
        synchronized (server.store) {
            ServerStore.Account user = server.store.byId((Long) userId);
            if (user != null) handler.handle(user, frame);
        }
    }

    /**
     * The session of an HTTP login, and the client certificate of the same account; else the
     * connection closes. A handler registered for "login" then runs as for any frame.
     */
    private boolean login(IoSession session, String sessionId) {
        Long userId = server.store.sessionUser(sessionId);
        ServerStore.Account user = userId == null ? null : server.store.byId(userId);
        X509Certificate cert = null;
        try {
            SslFilter ssl = (SslFilter) session.getFilterChain().get("ssl");
            cert = (X509Certificate) ssl.getSslSession(session).getPeerCertificates()[0];
        } catch (Exception ignored) {
            // no client certificate: refused below
        }
        if (user == null || cert == null || !user.username.equalsIgnoreCase(CertAuthority.commonName(cert))) {
            session.closeOnFlush();
            return false;
        }
        session.setAttribute(USER, user.userID);
        session.setAttribute(SESSION, sessionId);
        online.put(user.userID, session);
        Map<String, Object> bind = new LinkedHashMap<>();
        // a string: HandleMsgService reads it with Long.parseLong(String.valueOf(...))
        bind.put("serverTime", String.valueOf(System.currentTimeMillis()));
        push(user.userID, "long_link_bind", bind);
        return true;
    }

    /** 4-byte big-endian total length + UTF-8 JSON, both ways; a frame may come in pieces or several in one read. */
    static class FrameCodec implements ProtocolCodecFactory {
        @Override
        public ProtocolEncoder getEncoder(IoSession session) {
            return new ProtocolEncoderAdapter() {
                @Override
                public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
                    byte[] body = ((String) message).getBytes(StandardCharsets.UTF_8);
                    IoBuffer buffer = IoBuffer.allocate(body.length + 4);
                    buffer.putInt(body.length + 4).put(body).flip();
                    out.write(buffer);
                }
            };
        }

        @Override
        public ProtocolDecoder getDecoder(IoSession session) {
            return new CumulativeProtocolDecoder() {
                @Override
                protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
                    if (in.remaining() < 4) return false;
                    int length = in.getInt(in.position());
                    if (length < 4) {
                        session.closeNow();
                        in.position(in.limit());
                        return false;
                    }
                    if (in.remaining() < length) return false;
                    in.getInt();
                    byte[] body = new byte[length - 4];
                    in.get(body);
                    out.write(new String(body, StandardCharsets.UTF_8));
                    return true;
                }
            };
        }
    }
}
