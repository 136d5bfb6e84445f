/*
 * Plays the server's part in calls over a hand-written WebSocket: each connection logs in with a
 * session, joins a room kept in one shared map, and hears the other members' call events, while
 * invitations go out over the long connection.
 */
package com.dortarex.mixin.server;

// Stands in for the app's server in calls: v1/voip/sendMasterKey (the key a caller hands its
// friend before a call) and the call signalling the call module's stand-in (com.dalsanor.webrtclib)
// speaks: a WebSocket over TLS on its own port (4433 when started on its own, a free one in
// tests), JSON text frames. The client logs in with its session, then "call" (to, media),
// "meeting" (group, others, media), "join" (a room someone is in), "accept", "refuse" or "hangup"
// in a room; the callee hears "voip" and each invitee "voip_meeting" over the long connection, as
// HandleMsgService reads them, and the others in the room hear "joined", "accepted", "refused",
// "hangup", or "offline" / "busy" when the callee can't be rung.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.ServerStore.Account;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

class CallEndpoints {
    /** The signalling port the app names when webrtc_host names none. */
    static final int PORT = 4433;
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final MixinServer server;
    /** Room id -> the users connected in it. */
    private final Map<String, List<Peer>> rooms = new ConcurrentHashMap<>();
    private ServerSocket socket;

    CallEndpoints(MixinServer server) {
        this.server = server;
        server.route("/v1/voip/sendMasterKey", true, call -> {
            Account user = call.user();
            Account to = server.store.byId(call.longParam("toID", -1));
            if (to == null || !user.friends.contains(to.userID)) throw new ApiError("1205", "You are not friends");
            call.require("key");
            return null;
        });
    }

    int port() {
        return socket.getLocalPort();
    }

    void listen(String host, int port, SSLContext tls) throws IOException {
        socket = tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        MixinServer.serveEach(socket, "call-signal", connection -> new Peer(connection).serve());
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** One client of the signalling: a WebSocket, the user it logged in as, the room it is in. */
    private class Peer {
        private final Socket connection;
        private Account user;
        private String room;

        Peer(Socket connection) {
            this.connection = connection;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                if (!handshake(in)) return;
                for (String text; (text = readText(in)) != null; ) {
                    JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                    synchronized (server.store) {
                        received(frame);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                leave();
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void received(JsonObject frame) {
            String type = string(frame, "type");
            if ("login".equals(type)) {
                Long userId = server.store.sessionUser(string(frame, "session"));
                user = userId == null ? null : server.store.byId(userId);
                if (user == null) send(failure("error", "Not logged in"));
                return;
            }
            if (user == null) return;
            room = string(frame, "room");
            if ("call".equals(type)) {
                Account to = server.store.byId(Long.parseLong(string(frame, "to")));
                if (to == null || !server.longConn.isOnline(to.userID)) {
                    send(failure("offline", (to == null ? "The user" : name(to)) + " is not online"));
                } else if (inRoom(to.userID)) {
                    send(failure("busy", name(to) + " is in another call"));
                } else {
                    join();
                    Map<String, Object> voip = new LinkedHashMap<>();
                    voip.put("fromID", String.valueOf(user.userID));
                    voip.put("room", room);
                    voip.put("type", frame.get("media").getAsInt());
                    server.longConn.push(to.userID, "voip", voip);
                }
            } else if ("meeting".equals(type)) {
                join();
                List<Long> invited = new ArrayList<>();
                for (JsonElement id : frame.getAsJsonArray("others")) invited.add(id.getAsLong());
                // the participants: the sponsor, then those invited
                List<Map<String, Object>> members = new ArrayList<>();
                StringBuilder ids = new StringBuilder();
                members.add(info(user));
                for (long id : invited) {
                    Account member = server.store.byId(id);
                    if (member == null) continue;
                    members.add(info(member));
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
                Map<String, Object> meeting = new LinkedHashMap<>();
                meeting.put("fromID", String.valueOf(user.userID));
                meeting.put("otherID", ids.toString());
                meeting.put("groupID", string(frame, "group"));
                meeting.put("room", room);
                meeting.put("type", frame.get("media").getAsInt());
                meeting.put("otherInfo", members);
                for (long id : invited) server.longConn.push(id, "voip_meeting", meeting);
            } else if ("join".equals(type)) {
                if (!rooms.containsKey(room)) {
                    send(failure("error", "The call has ended"));
                    return;
                }
                join();
                send(event("joined", null));
            } else if ("accept".equals(type)) {
                tellOthers(event("accepted", user));
            } else if ("refuse".equals(type)) {
                tellOthers(event("refused", user));
                leave();
            } else if ("hangup".equals(type)) {
                tellOthers(event("hangup", user));
                leave();
            }
        }

        private void join() {
            rooms.computeIfAbsent(room, r -> new CopyOnWriteArrayList<>()).add(this);
        }

        private void leave() {
            List<Peer> peers = room == null ? null : rooms.get(room);
            if (peers == null) return;
            peers.remove(this);
            if (peers.isEmpty()) rooms.remove(room);
        }

        private boolean inRoom(long userId) {
            for (List<Peer> peers : rooms.values()) {
                for (Peer peer : peers) if (peer.user != null && peer.user.userID == userId) return true;
            }
            return false;
        }

        private void tellOthers(JsonObject event) {
            List<Peer> peers = rooms.get(room);
            if (peers == null) return;
            for (Peer peer : peers) if (peer != this) peer.send(event);
        }

        private JsonObject failure(String type, String reason) {
            JsonObject event = event(type, null);
            event.addProperty("reason", reason);
            return event;
        }

        private JsonObject event(String type, Account from) {
            JsonObject event = new JsonObject();
            event.addProperty("type", type);
            event.addProperty("room", room);
            if (from != null) event.addProperty("from", String.valueOf(from.userID));
            return event;
        }

        /** Reads the HTTP upgrade request and answers 101 with its Sec-WebSocket-Accept. */
        private boolean handshake(InputStream in) throws Exception {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b == -1) return false;
                head.write(b);
            }
            String key = null;
            for (String line : head.toString("ISO-8859-1").split("\r\n")) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            if (key == null) return false;
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return true;
        }

        /** The next text frame (client frames are masked), or null when the client closes. */
        private String readText(DataInputStream in) throws IOException {
            // Only text and close frames reach the caller. Ping and continuation frames are read
            // and then dropped, so this stub answers no ping with a pong and never joins a
            // fragmented message, unlike a server that follows RFC 6455, which must do both.
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                // A close frame ends the read with null and no close frame is sent back, whereas
                // RFC 6455 has the receiving endpoint answer a close with its own close before the
                // connection ends.
                if (opcode == 0x8) return null;
                if (opcode == 0x1) return new String(payload, StandardCharsets.UTF_8);
            }
        }

        /** Sends a text frame (unmasked, as a server's are). */
        void send(JsonObject event) {
            byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xff);
            }
            frame.write(payload, 0, payload.length);
            try {
                write(frame.toByteArray());
            } catch (IOException gone) {
                leave();
            }
        }

        private synchronized void write(byte[] bytes) throws IOException {
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    private static Map<String, Object> info(Account account) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", String.valueOf(account.userID));
        info.put("username", name(account));
        info.put("avatar", account.avatar);
        return info;
    }

    private static String name(Account account) {
        return account.nickname.isEmpty() ? account.username : account.nickname;
    }

    private static String string(JsonObject frame, String name) {
        return frame.has(name) && !frame.get(name).isJsonNull() ? frame.get(name).getAsString() : "";
    }
}
