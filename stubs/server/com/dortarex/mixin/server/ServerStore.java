package com.dortarex.mixin.server;

// Stands in for the app's server (its database): accounts, sessions and uploaded files, kept in
// one JSON file (store.json) and a files/ folder under the data folder, so they outlive a restart.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerStore {

    public static class Account {
        public long userID;
        public String username;
        /** The password hash exactly as the app sends it (pwd). */
        public String pwd;
        public String nickname = "";
        public String mobile = "";
        public String email = "";
        public String avatar = "";
        public int hideMobile;
        /** Invite code given at registration (mark). */
        public String mark = "";
        /** The key peers encrypt this user's message keys with (PEM); fixed for the account. */
        public String ecertPubkey;
        /** Its private key (PEM), kept by the server as the key centre and handed out, encrypted, by getECert. */
        public String ecertPrivateKey;
        /** MD5 hex of the last encryption certificate issued (the login sends it). */
        public String ecertMd5;
        public int isVip;
        /** VIP end, epoch milliseconds. */
        public long deadline;
        public long credit;
        public long created;
        /** Push tokens by push type. */
        public Map<String, String> pushTokens = new HashMap<>();
        /** The user's contacts (user ids); the contact area keeps it. */
        public List<Long> friends = new ArrayList<>();
        /** The user's department as a path of names ("Head Office/Research"), "" for none; it is also its code. */
        public String department = "";
        /** The console ended the account's authorization (expire): its calls are answered 1006. */
        public boolean expired;

        /** VIP only while the deadline has not passed. */
        public boolean vip() {
            return isVip == 1 && deadline > System.currentTimeMillis();
        }
    }

    public static class FileRecord {
        public String id;
        public long owner;
        public String kind;
        public String name;
        public String mimeType;
        public long size;
        public boolean complete;
    }

    /** One side of a friendship as its owner sees it (status "0" apply, "1" agreed, "2" deleted). */
    public static class ContactRecord {
        public long contactID;
        public long userID;
        public long friendID;
        public String status = "1";
        public String mark = "";
        public int identity = 1;
        public long updateTime;
    }

    /** A friend request from fromID to toID (status "0" waiting, "1" agreed, "2" refused). */
    public static class FriendApply {
        public long id;
        public long fromID;
        public long toID;
        public String attach = "";
        public int identity = 1;
        public String status = "0";
        public long time;
    }

    /** A one-to-one message as the sender's client encrypted it; the server stores and relays it. */
    public static class MessageRecord {
        public long id;
        public String msgID;
        public String msgType = "0";
        public long fromID;
        public long toID;
        /** The message key for the receiver, and for the sender; the content under that key. */
        public String key = "";
        public String fromKey = "";
        public String content = "";
        /** Burn after reading: seconds once read, -1 none. */
        public long liveTime = -1;
        public long sendTime;
        public long timeLength;
        public long imageWidth;
        public long imageHeight;
        public long fileSize;
        public int fileType;
        public String fileName = "";
        /** EnumType.SendStatus as the receiver reported it: "1" sent, "2" served, "3" read. */
        public String status = "1";
        /** 0, or EnumType.ABOTRMESSAGE: 1 recalled, 2 burnt by the sender. */
        public int abort;
        public long abortTime;
        public boolean destroyed;
    }

    static class Data {
        long nextUserId = 10001;
        long nextContactId = 1;
        long nextMessageId = 1;
        List<MessageRecord> messages = new ArrayList<>();
        List<ContactRecord> contacts = new ArrayList<>();
        List<FriendApply> applies = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
        /** Department paths in the order they were first used: a department's id is its index + 1. */
        List<String> departments = new ArrayList<>();
        /** session id -> user id */
        Map<String, Long> sessions = new HashMap<>();
        Map<String, FileRecord> files = new HashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    final File dir;
    private final File storeFile;
    final Data data;

    ServerStore(File dir) throws IOException {
        this.dir = dir;
        new File(dir, "files").mkdirs();
        storeFile = new File(dir, "store.json");
        Data loaded = null;
        if (storeFile.exists()) {
            try (Reader in = new InputStreamReader(Files.newInputStream(storeFile.toPath()), StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(in, Data.class);
            }
        }
        data = loaded != null ? loaded : new Data();
    }

    public synchronized void save() {
        try {
            File tmp = new File(dir, "store.json.tmp");
            Files.write(tmp.toPath(), GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("store not saved: " + e, e);
        }
    }

    public synchronized Account byId(long userId) {
        for (Account account : data.accounts) {
            if (account.userID == userId) return account;
        }
        return null;
    }

    public synchronized Account byName(String username) {
        for (Account account : data.accounts) {
            if (account.username.equalsIgnoreCase(username)) return account;
        }
        return null;
    }

    /** The account a login name stands for: its user name, mobile or e-mail. */
    public synchronized Account byLogin(String name) {
        if (name == null || name.isEmpty()) return null;
        Account account = byName(name);
        if (account != null) return account;
        for (Account each : data.accounts) {
            if (name.equals(each.mobile) || name.equalsIgnoreCase(each.email)) return each;
        }
        return null;
    }

    public synchronized List<Account> accounts() {
        return data.accounts;
    }

    public synchronized List<FriendApply> applies() {
        return data.applies;
    }

    public synchronized List<ContactRecord> contacts() {
        return data.contacts;
    }

    public synchronized List<MessageRecord> messages() {
        return data.messages;
    }

    synchronized Account addAccount(Account account) {
        account.userID = data.nextUserId++;
        data.accounts.add(account);
        save();
        return account;
    }

    synchronized Long sessionUser(String sessionId) {
        return sessionId == null ? null : data.sessions.get(sessionId);
    }

    synchronized void endSessions(long userId) {
        Iterator<Map.Entry<String, Long>> it = data.sessions.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == userId) it.remove();
        }
    }

    public synchronized FileRecord file(String id) {
        return id == null ? null : data.files.get(id);
    }

    synchronized void addFile(FileRecord record) {
        data.files.put(record.id, record);
    }

    public File content(String fileId) {
        return new File(new File(dir, "files"), fileId);
    }
}
