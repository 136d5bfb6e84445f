package com.dortarex.mixin.server;

// Stands in for the app's server and for who answers in two chats: the assistant, a person at the
// service desk (v1/customer/sendMsg, customer/readMsg; replies pushed as customer_message), and
// "my PC", the user's own computer (v1/message/sendDeviceMsg; its messages pushed as
// device_message), as SendPersonManager, HandleMsgService and MessageService use them. What the app
// sends is kept (customer.json in the data folder); a reply comes only when the console
// ("assistant <account> <text>", "pc <account> <text>") or a test's own call to console() gives
// one. The assistant's message key travels in plain after its checksum, as the app reads it; the
// PC writes its key under the account's encryption key, which the key centre holds, as the user's
// own client does. A reply for a user who is not connected waits for the next login.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.MessageRecord;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CustomerEndpoints {
    /** The ids the app gives the assistant and the user's PC. */
    static final long ASSISTANT = -2, PC = -3;
    /** EnumType.SendStatus: a reply waiting, pushed, read. */
    private static final String WAITING = "1", SERVED = "2", READ = "3";

    static class Data {
        List<MessageRecord> messages = new ArrayList<>();
    }

    private final MixinServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    CustomerEndpoints(MixinServer server) {
        this.server = server;
        server.route("/v1/customer/sendMsg", true, call -> keep(call, ASSISTANT));
        server.route("/v1/message/sendDeviceMsg", true, call -> keep(call, PC));
        server.route("/v1/customer/readMsg", true, this::readMsg);
        server.longConn.on("login", (user, frame) -> {
            Data data = load();
            boolean pushed = false;
            for (MessageRecord reply : data.messages) {
                if (reply.toID == user.userID && WAITING.equals(reply.status)) {
                    push(reply);
                    pushed = true;
                }
            }
            if (pushed) save(data);
        });
    }

    /** msgID, msgType, key, content (and the file fields) of a message to the assistant or the PC. */
    private Object keep(Call call, long to) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        MessageRecord message = new MessageRecord();
        message.msgID = call.require("msgID");
        message.msgType = call.require("msgType");
        message.fromID = user.userID;
        message.toID = to;
        message.key = call.param("key");
        message.content = call.param("content");
        message.sendTime = System.currentTimeMillis();
        message.fileName = call.param("fileName");
        message.fileSize = call.longParam("fileSize", 0);
        data.messages.add(message);
        save(data);
        System.out.println((to == ASSISTANT ? "assistant" : "pc") + ": " + user.username + " sent a message");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("msgID", message.msgID);
        reply.put("sendTime", message.sendTime);
        return reply;
    }

    /** msgList: the assistant's messages the user has. */
    private Object readMsg(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        List<String> ids = Arrays.asList(call.require("msgList").split("\\s*,\\s*"));
        for (MessageRecord reply : data.messages) {
            if (reply.toID == user.userID && ids.contains(reply.msgID)) reply.status = READ;
        }
        save(data);
        return null;
    }

    /** "assistant|pc <account> <text>": a text from the assistant or from the account's PC. */
    String console(String from, String account, String text) {
        Account user = server.store.byLogin(account);
        if (user == null) return "no account " + account;
        try {
            String key = randomKey();
            MessageRecord reply = new MessageRecord();
            reply.msgID = UUID.randomUUID().toString();
            reply.fromID = from.equals("pc") ? PC : ASSISTANT;
            reply.toID = user.userID;
            reply.key = checksum(key) + (reply.fromID == PC ? rsa(key, user.ecertPubkey) : key);
            reply.content = aes(text, key);
            reply.sendTime = System.currentTimeMillis();
            reply.status = WAITING;
            synchronized (server.store) {
                Data data = load();
                data.messages.add(reply);
                if (server.longConn.isOnline(user.userID)) push(reply);
                save(data);
            }
            return from + " to " + account + ": " + (SERVED.equals(reply.status) ? "delivered" : "waits for the next login");
        } catch (Exception e) {
            return "can't send: " + e;
        }
    }

    /** As customer_message or device_message: the fields CustomerMsg reads. */
    private void push(MessageRecord reply) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("msgID", reply.msgID);
        row.put("msgType", Integer.parseInt(reply.msgType));
        row.put("key", reply.key);
        row.put("content", reply.content);
        row.put("sendTime", reply.sendTime);
        row.put("fromID", reply.fromID);
        row.put("toID", reply.toID);
        row.put("fromUsername", reply.fromID == PC ? "" : "assistant");
        row.put("fromNickname", reply.fromID == PC ? "" : "Assistant");
        row.put("fromAvatar", "");
        server.longConn.push(reply.toID, reply.fromID == PC ? "device_message" : "customer_message", row);
        reply.status = SERVED;
    }

    /** 32 letters and digits, as the app's AES keys are. */
    private String randomKey() {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append(letters.charAt(random.nextInt(letters.length())));
        return key.toString();
    }

    /** The first 4 hex digits of the key's MD5 (upper case, as Md5Util writes them), which the app checks. */
    private static String checksum(String key) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.substring(0, 4);
    }

    /** AES-CBC, PKCS#7, the key text as key and its first 16 bytes as IV, in Base64: the app's text cipher. */
    private static String aes(String text, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** RSA PKCS#1 v1.5 under the PEM public key, in Base64, as the app's RsaPubEnc writes it. */
    private static String rsa(String text, String publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, CertAuthority.publicKey(publicKey));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private Data load() {
        try {
            File file = new File(server.store.dir, "customer.json");
            Data data = file.exists() ? gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class) : null;
            return data != null ? data : new Data();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(Data data) {
        try {
            Files.write(new File(server.store.dir, "customer.json").toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
