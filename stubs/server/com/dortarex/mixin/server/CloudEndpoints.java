package com.dortarex.mixin.server;

// Stands in for the app's server: the cloud drive (v1/cloud/index, add, rename, move, destroy, free),
// its uploads (v1/upload/cloudFile in chunks, read by UploadService) and the cloud side of a file
// shared in a chat (v1/message/moveCloudFile, downloadCloudFile), as CloudModelImpl, CloudBeanList and
// MessageModelImpl use them. Folders and files are kept per user in cloud.json in the data folder;
// a file's bytes (already encrypted by the app) are an upload of the store, fetched with file?id=.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.FileRecord;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CloudEndpoints {
    /** fileType as CloudBeanList reads it (EnumType.CloudFolderFile): 1 folder, 2 file; index's type 0 lists both. */
    static final int FOLDER = 1, FILE = 2;
    /** acceptType of message/moveCloudFile (EnumType.CloudAcceptType). */
    static final int ACCEPT = 1, REFUSE = 2;
    /** Space of every account, and the largest single file (the app's own default, UserConfig). */
    static final long TOTAL_SPACE = 1024L * 1024 * 1024, FILE_LIMIT = 50L * 1024 * 1024;

    /** A folder or file of one user; pid 0 is the user's root. */
    static class Entry {
        long fileID;
        long owner;
        long pid;
        String fileName;
        int fileType;
        long fileSize;
        /** The file's key, wrapped by the app; the server never reads it. */
        String key = "";
        /** The store's upload that holds the bytes. */
        String content = "";
        long duration;
        long updateTime;
    }

    /** A cloud file sent in a chat: the receiver takes a copy into its cloud or refuses it. */
    static class Share {
        String msgID;
        long fromID;
        long toID;
        long fileID;
        /** 0 waiting, else the acceptType answered. */
        int status;
    }

    static class Data {
        long nextId = 1;
        List<Entry> entries = new ArrayList<>();
        List<Share> shares = new ArrayList<>();
    }

    private final MixinServer server;
    private final Gson gson = new Gson();

    CloudEndpoints(MixinServer server) {
        this.server = server;
        server.route("/v1/cloud/index", true, this::index);
        server.route("/v1/cloud/add", true, this::add);
        server.route("/v1/cloud/rename", true, this::rename);
        server.route("/v1/cloud/move", true, this::move);
        server.route("/v1/cloud/destroy", true, this::destroy);
        server.route("/v1/cloud/free", true, this::free);
        server.route("/v1/upload/cloudFile", false, this::upload);
        server.route("/v1/message/moveCloudFile", true, this::moveCloudFile);
        server.route("/v1/message/downloadCloudFile", true, this::downloadCloudFile);
    }

    /** pid, type (0 folders and files, 1 folders, 2 files): the folder's entries. */
    private Object index(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        long pid = call.longParam("pid", 0);
        folder(data, user, pid);
        int type = (int) call.longParam("type", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Entry entry : data.entries) {
            if (entry.owner == user.userID && entry.pid == pid && (type == 0 || entry.fileType == type)) {
                list.add(item(entry));
            }
        }
        return list;
    }

    /** pid, name: a new folder. */
    private Object add(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        long pid = call.longParam("pid", 0);
        folder(data, user, pid);
        Entry entry = newEntry(data, user, pid, call.require("name"), FOLDER);
        save(data);
        return item(entry);
    }

    /** id, name. */
    private Object rename(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        Entry entry = find(data, user, call.longParam("id", -1));
        entry.fileName = call.require("name");
        entry.updateTime = System.currentTimeMillis();
        save(data);
        return item(entry);
    }

    /** id (ids joined by commas), pid: the entries go into that folder; a folder not into itself. */
    private Object move(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        long pid = call.longParam("pid", 0);
        folder(data, user, pid);
        List<Entry> entries = findAll(data, user, call.require("id"));
        for (Entry entry : entries) {
            for (long above = pid; above != 0; above = find(data, user, above).pid) {
                if (above == entry.fileID) throw new ApiError("1002", "A folder cannot go into itself");
            }
        }
        for (Entry entry : entries) {
            entry.pid = pid;
            entry.updateTime = System.currentTimeMillis();
        }
        save(data);
        return null;
    }

    /** id (ids joined by commas): the entries, with all that a folder holds. */
    private Object destroy(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        for (Entry entry : findAll(data, user, call.require("id"))) remove(data, entry);
        save(data);
        return null;
    }

    /** used (the sizes of the user's files), total, limit (largest file). */
    private Object free(Call call) throws ApiError, IOException {
        return space(call.user());
    }

    /** The user's space as cloud/free answers it; user/getSettingInfo carries it too. */
    Map<String, Object> space(Account user) throws IOException {
        long used = 0;
        for (Entry entry : load().entries) {
            if (entry.owner == user.userID) used += entry.fileSize;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("used", used);
        reply.put("total", TOTAL_SPACE);
        reply.put("limit", FILE_LIMIT);
        return reply;
    }

    /**
     * One chunk (content in Base64 at startHand, fileID after the first, isEnd=1 last) of a file for
     * folder pid, with fileName, key, mimeType, duration. A chunk answers {fileID, fileUrl}; the last
     * one makes the entry and answers the list of what it made, which UploadService reads as a list.
     */
    private Object upload(Call call) throws Exception {
        Account user = call.user();
        Data data = load();
        long pid = call.longParam("pid", 0);
        folder(data, user, pid);
        FileRecord record = server.accounts.receiveChunk(call, user, "cloud");
        if (!record.complete) return chunkReply(record, "");
        Entry entry = newEntry(data, user, pid, call.require("fileName"), FILE);
        entry.fileSize = record.size;
        entry.key = call.param("key");
        entry.content = record.id;
        entry.duration = call.longParam("duration", 0);
        save(data);
        return Raw.json(Collections.singletonList(item(entry)));
    }

    /** The reply to a chunk of an upload (cloud and group files, group avatars): {fileID, fileUrl}. */
    static Map<String, Object> chunkReply(FileRecord record, String fileUrl) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("fileID", record.id);
        reply.put("fileUrl", fileUrl);
        return reply;
    }

    /**
     * Records a cloud file sent in a chat message, for message/moveCloudFile. The message endpoints
     * call this when a message of type 6 (EnumType.MessageType.CLOUD_FILE, content = the fileID)
     * goes from one user to another.
     */
    void share(String msgID, long fromID, long toID, long fileID) throws ApiError, IOException {
        Data data = load();
        Account from = server.store.byId(fromID);
        if (from == null || find(data, from, fileID).fileType != FILE) throw new ApiError("1004", "No such file");
        Share share = new Share();
        share.msgID = msgID;
        share.fromID = fromID;
        share.toID = toID;
        share.fileID = fileID;
        data.shares.add(share);
        save(data);
    }

    /** msgID, acceptType: the receiver of a shared file takes a copy into its cloud root, or refuses it. */
    private Object moveCloudFile(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        String msgID = call.require("msgID");
        int type = (int) call.longParam("acceptType", 0);
        for (Share share : data.shares) {
            if (!share.msgID.equals(msgID) || share.toID != user.userID) continue;
            if (share.status != 0) throw new ApiError("1002", "This file was already answered");
            if (type != ACCEPT && type != REFUSE) throw new ApiError("1001", "Missing field: acceptType");
            if (type == ACCEPT) {
                Entry original = find(data, server.store.byId(share.fromID), share.fileID);
                Entry copy = newEntry(data, user, 0, original.fileName, FILE);
                copy.fileSize = original.fileSize;
                copy.key = original.key;
                copy.content = original.content;
                copy.duration = original.duration;
            }
            share.status = type;
            save(data);
            return null;
        }
        throw new ApiError("1004", "No such file");
    }

    /** msgID: the key and path of a file shared with the user, unless the user refused it. */
    private Object downloadCloudFile(Call call) throws ApiError, IOException {
        Account user = call.user();
        Data data = load();
        String msgID = call.require("msgID");
        for (Share share : data.shares) {
            if (!share.msgID.equals(msgID) || share.toID != user.userID) continue;
            if (share.status == REFUSE) throw new ApiError("1002", "This file was refused");
            return item(find(data, server.store.byId(share.fromID), share.fileID));
        }
        throw new ApiError("1004", "No such file");
    }

    private static Map<String, Object> item(Entry entry) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("fileID", entry.fileID);
        item.put("fileName", entry.fileName);
        item.put("fileType", entry.fileType);
        item.put("thumb", "");
        item.put("duration", entry.duration);
        item.put("fileSize", entry.fileSize);
        item.put("key", entry.key);
        item.put("updateTime", entry.updateTime);
        // A path, which the app resolves on its one-way base.
        item.put("downloadUrl", entry.fileType == FILE ? "/file?id=" + entry.content : "");
        return item;
    }

    private static Entry newEntry(Data data, Account user, long pid, String name, int type) {
        Entry entry = new Entry();
        entry.fileID = data.nextId++;
        entry.owner = user.userID;
        entry.pid = pid;
        entry.fileName = name;
        entry.fileType = type;
        entry.updateTime = System.currentTimeMillis();
        data.entries.add(entry);
        return entry;
    }

    /** Checks that pid is the root or one of the user's folders. */
    private static void folder(Data data, Account user, long pid) throws ApiError {
        if (pid != 0 && find(data, user, pid).fileType != FOLDER) throw new ApiError("1004", "No such folder");
    }

    private static Entry find(Data data, Account user, long fileID) throws ApiError {
        for (Entry entry : data.entries) {
            if (entry.fileID == fileID && entry.owner == user.userID) return entry;
        }
        throw new ApiError("1004", "No such file or folder");
    }

    private static List<Entry> findAll(Data data, Account user, String ids) throws ApiError {
        List<Entry> entries = new ArrayList<>();
        for (String id : ids.split(",")) {
            try {
                entries.add(find(data, user, Long.parseLong(id.trim())));
            } catch (NumberFormatException e) {
                throw new ApiError("1001", "Bad id: " + id);
            }
        }
        return entries;
    }

    /** Removes the entry and what it holds; bytes that no other entry uses go too. */
    private void remove(Data data, Entry entry) {
        if (!data.entries.remove(entry)) return;
        for (Entry child : new ArrayList<>(data.entries)) {
            if (child.owner == entry.owner && child.pid == entry.fileID) remove(data, child);
        }
        if (entry.content.isEmpty()) return;
        for (Entry other : data.entries) {
            if (other.content.equals(entry.content)) return;
        }
        server.store.content(entry.content).delete();
    }

    private Data load() throws IOException {
        File file = file();
        Data data = file.exists()
                ? gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class) : null;
        return data != null ? data : new Data();
    }

    private void save(Data data) throws IOException {
        Files.write(file().toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    private File file() {
        return new File(server.store.dir, "cloud.json");
    }
}
