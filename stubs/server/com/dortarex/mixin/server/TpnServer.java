package com.dortarex.mixin.server;

// Stands in for the app's TPN push server (new_tpn.TpnClientServices connects to it): plain TCP on
// its own port (8110 when started on its own, a free one in tests), JSON frames {"token":...,
// "message":...} with nothing between them. The app sends its device key as the token and
// "pub,<modulus>:<exponent>" (its RSA public key, decimal), then "heartbeat,<n>"; the server answers
// with the command RSA-encrypted under that key (PKCS#1, hex) as the token: "pub,sucess", the
// heartbeat back, and "mixin,<count>" when messages wait for the user of that device.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class TpnServer {
    /** The port the app names when tpn_host names none. */
    public static final int PORT = 8110;
    /** TPN's push type in the accounts' push tokens (PushType.TPN). */
    static final String TPN_TYPE = "0";

    private final MixinServer server;
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    /** Messages waiting per user since the last "mixin" push reached one of the user's devices. */
    private final Map<Long, Integer> waiting = new LinkedHashMap<>();
    private ServerSocket socket;

    TpnServer(MixinServer server) {
        this.server = server;
    }

    int port() {
        return socket.getLocalPort();
    }

    void listen(String host, int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        MixinServer.serveEach(socket, "tpn-device", connection -> {
            Device device = new Device(connection);
            devices.add(device);
            device.serve();
        });
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Device device : devices) device.close();
    }

    /** A message waits for the user: "mixin,<count>" goes to the user's connected devices (or when one connects). */
    public void notify(long userId) {
        synchronized (waiting) {
            waiting.merge(userId, 1, Integer::sum);
        }
        for (Device device : devices) deliver(device);
    }

    /** Sends the device's user the count waiting, if any. The store's lock is never taken inside waiting's. */
    private void deliver(Device device) {
        Long userId = device.user();
        if (userId == null) return;
        String name = server.store.byId(userId).username;
        synchronized (waiting) {
            Integer count = waiting.get(userId);
            if (count == null || !device.send("mixin," + count)) return;
            waiting.remove(userId);
            System.out.println("TPN: mixin," + count + " to " + name);
        }
    }

    /** Encrypts text under the public key (PKCS#1 v1.5, one block) as hex, as RsaUtils.decrypt reads it. */
    static String encrypt(String text, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** One connected app. */
    private class Device {
        private final Socket connection;
        private String token;
        private PublicKey key;

        Device(Socket connection) {
            this.connection = connection;
        }

        /** The account that last logged in on this device and is still logged in, or null. */
        Long user() {
            if (key == null) return null;
            synchronized (server.store) {
                for (ServerStore.Account account : server.store.data.accounts) {
                    if (token.equals(account.pushTokens.get(TPN_TYPE)) && server.store.data.sessions.containsValue(account.userID)) {
                        return account.userID;
                    }
                }
            }
            return null;
        }

        void serve() {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    frame.write(b);
                    // a frame ends at its first "}", as the app splits what it reads
                    if (b == '}') {
                        received(JsonParser.parseString(frame.toString("UTF-8")).getAsJsonObject());
                        frame.reset();
                    }
                }
            } catch (Exception e) {
                // the app closed the connection, or sent what is no frame
            } finally {
                close();
            }
        }

        private void received(JsonObject frame) throws Exception {
            String message = frame.get("message").getAsString();
            if (message.startsWith("pub,")) {
                String[] numbers = message.substring(4).split(":");
                token = frame.get("token").getAsString();
                key = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(numbers[0]), new BigInteger(numbers[1])));
                send("pub,sucess");
                Long userId = user();
                System.out.println("TPN: device of " + (userId == null ? "no user" : server.store.byId(userId).username) + " connected");
                deliver(this);
            } else if (message.startsWith("heartbeat,") && key != null) {
                send(message);
            } else {
                throw new IOException("not a TPN frame: " + message);
            }
        }

        /** Sends the command encrypted under the device's key; false when that fails. */
        synchronized boolean send(String command) {
            try {
                Map<String, String> frame = new LinkedHashMap<>();
                frame.put("token", encrypt(command, key));
                frame.put("message", command.substring(0, command.indexOf(',')));
                OutputStream out = connection.getOutputStream();
                out.write(MixinServer.GSON.toJson(frame).getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (Exception e) {
                close();
                return false;
            }
        }

        void close() {
            devices.remove(this);
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
