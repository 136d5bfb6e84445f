package com.dortarex.mixin.server;

// Stands in for the app's server: the one-to-one message endpoints (v1/message/sendMsg, getMsgList,
// updateMsgStatus, getMsgStatus, abort, destroy) as SendPersonManager, MessageModelImpl and
// MessageBeanList use them, and the long connection's message frames (login: what the user
// missed; msg_read, update_msg_status) and pushes (person_message, person_message_status,
// message_abort) as HandleMsgService reads them. Payloads stay as the sender's client encrypted them.
// A message's file (picture, video, voice note, file) comes first through v1/upload/message in chunks.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.FileRecord;
import com.dortarex.mixin.server.ServerStore.MessageRecord;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageEndpoints {
    /** EnumType.SendStatus: the order a message goes through on the receiver's side. */
    private static final String SERVED = "2", READ = "3";
    /** Message types whose file goes up first (voice, picture, video, file): the content is its path, in Base64. */
    private static final List<String> UPLOADED = Arrays.asList("1", "2", "3", "5");
    private final MixinServer server;
    private final ServerStore store;

    MessageEndpoints(MixinServer server) {
        this.server = server;
        this.store = server.store;
        server.route("/v1/message/sendMsg", true, this::sendMsg);
        server.route("/v1/message/getMsgList", true, this::getMsgList);
        server.route("/v1/message/updateMsgStatus", true, call -> {
            status(call.user(), call.require("msgID"), call.require("status"));
            return null;
        });
        server.route("/v1/message/getMsgStatus", true, this::getMsgStatus);
        server.route("/v1/message/abort", true, this::abort);
        server.route("/v1/message/destroy", true, this::destroy);
        server.route("/v1/upload/message", false, this::upload);
        server.longConn.on("msg_read", (user, frame) -> {
            for (String msgID : string(frame, "msgList").split(",")) status(user, msgID.trim(), READ);
        });
        server.longConn.on("update_msg_status", (user, frame) -> status(user, string(frame, "msgID"), string(frame, "status")));
        // what was sent to the user after the last message the app has
        server.longConn.on("login", (user, frame) -> {
            long lastTime = frame.has("lastPersonMsgTime") ? frame.get("lastPersonMsgTime").getAsLong() : Long.MAX_VALUE;
            for (MessageRecord each : store.data.messages) {
                if (each.toID == user.userID && each.sendTime > lastTime && each.abort == 0 && !each.destroyed) {
                    server.longConn.push(user.userID, "person_message", fields(each));
                }
            }
        });
    }

    /**
     * msgID, msgType, toID, liveTime, key, fromKey, content (and the file fields): stored and pushed to
     * the receiver as person_message; error 1205 when the two are not friends.
     */
    private Object sendMsg(Call call) throws ApiError, java.io.IOException {
        Account user = call.user();
        long toID = call.longParam("toID", -1);
        Account to = store.byId(toID);
        if (to == null || !user.friends.contains(toID)) throw new ApiError("1205", "You are not friends");
        String msgID = call.require("msgID");
        MessageRecord message = find(msgID);
        if (message == null) {
            message = new MessageRecord();
            message.id = store.data.nextMessageId++;
            message.msgID = msgID;
            message.msgType = call.require("msgType");
            message.fromID = user.userID;
            message.toID = toID;
            message.key = call.require("key");
            message.fromKey = call.param("fromKey");
            message.content = call.param("content");
            if (UPLOADED.contains(message.msgType)) {
                // relayed as the path the receiver fetches
                try {
                    message.content = new String(Base64.getDecoder().decode(message.content), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    throw new ApiError("1001", "The file's path is not Base64");
                }
            }
            message.liveTime = call.longParam("liveTime", -1);
            message.sendTime = System.currentTimeMillis();
            message.timeLength = call.longParam("timeLength", 0);
            message.imageWidth = call.longParam("imageWidth", 0);
            message.imageHeight = call.longParam("imageHeight", 0);
            message.fileSize = call.longParam("fileSize", 0);
            message.fileType = (int) call.longParam("fileType", 0);
            message.fileName = call.param("fileName");
            if ("6".equals(message.msgType)) {
                // a cloud file (EnumType.MessageType.CLOUD_FILE, content = its fileID): the receiver may take it
                try {
                    server.cloud.share(msgID, user.userID, toID, Long.parseLong(message.content));
                } catch (NumberFormatException e) {
                    throw new ApiError("1001", "The cloud file's id is not a number");
                }
            }
            store.data.messages.add(message);
            store.save();
            if (!server.longConn.push(toID, "person_message", fields(message))) server.tpn.notify(toID);
        } else if (message.fromID != user.userID) {
            throw new ApiError("1002", "This message id is taken");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msgID", message.msgID);
        data.put("sendTime", message.sendTime);
        return data;
    }

    /**
     * One chunk of a message's file, as upload/cloudFile takes them: {fileID, fileUrl}; the last one's
     * fileUrl is the path the receiver fetches (file?id=), which the app sends as the message's content.
     */
    private Object upload(Call call) throws Exception {
        FileRecord record = server.accounts.receiveChunk(call, call.user(), "message");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fileID", record.id);
        data.put("fileUrl", record.complete ? "/file?id=" + record.id : "");
        return data;
    }

    /**
     * lastMsgTime: the messages to the user sent after it, that are neither recalled nor destroyed
     * (other), and those the user already has that were recalled or burnt since (abortMessage).
     */
    private Object getMsgList(Call call) throws ApiError {
        Account user = call.user();
        long lastTime = call.longParam("lastMsgTime", 0);
        List<Map<String, Object>> other = new ArrayList<>();
        List<Map<String, Object>> aborted = new ArrayList<>();
        for (MessageRecord each : store.data.messages) {
            if (each.toID != user.userID || each.destroyed) continue;
            if (each.abort == 0 && each.sendTime > lastTime) {
                other.add(fields(each));
            } else if (each.abort != 0 && each.abortTime > lastTime && each.sendTime <= lastTime) {
                // the receiver has it: it is withdrawn there
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("msgID", each.msgID);
                row.put("type", each.abort);
                aborted.add(row);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("serverTime", System.currentTimeMillis());
        data.put("other", other);
        data.put("abortMessage", aborted);
        data.put("groupMessage", server.groups.missed(user, call.longParam("lastGroupMsgTime", Long.MAX_VALUE)));
        data.put("systemNotice", server.groups.notices(user, call.longParam("lastNoticeTime", Long.MAX_VALUE)));
        return data;
    }

    /** msgID: a comma list of the user's own messages; their statuses as the receivers reported them. */
    private Object getMsgStatus(Call call) throws ApiError {
        Account user = call.user();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String msgID : call.require("msgID").split(",")) {
            MessageRecord message = find(msgID.trim());
            if (message == null || message.fromID != user.userID) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("msgID", message.msgID);
            row.put("status", Integer.parseInt(message.status));
            rows.add(row);
        }
        return rows;
    }

    /**
     * msgID, toID, type (1 recall, 2 burn now), isGroup (0): the sender's message is withdrawn and the
     * receiver told by message_abort; a group message (isGroup 1) goes to the group endpoints.
     */
    private Object abort(Call call) throws Exception {
        if ("1".equals(call.param("isGroup"))) return server.groups.abort(call);
        Account user = call.user();
        MessageRecord message = find(call.require("msgID"));
        if (message == null || message.fromID != user.userID || !"0".equals(call.param("isGroup"))) {
            throw new ApiError("1002", "This message does not exist");
        }
        int type = (int) call.longParam("type", 0);
        if (type != 1 && type != 2) throw new ApiError("1001", "Wrong type");
        message.abort = type;
        message.abortTime = System.currentTimeMillis();
        store.save();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msgID", message.msgID);
        data.put("type", String.valueOf(type));
        server.longConn.push(message.toID, "message_abort", data);
        return null;
    }

    /** msgID: the server's copy of a message the user sent or received is destroyed. */
    private Object destroy(Call call) throws ApiError {
        Account user = call.user();
        MessageRecord message = find(call.require("msgID"));
        if (message == null || (message.fromID != user.userID && message.toID != user.userID)) {
            throw new ApiError("1002", "This message does not exist");
        }
        message.destroyed = true;
        store.save();
        return null;
    }

    /** The receiver reports a message served or read: kept (it only moves forward) and pushed to the sender. */
    private void status(Account user, String msgID, String status) {
        MessageRecord message = find(msgID);
        if (message == null || message.toID != user.userID) return;
        if (!SERVED.equals(status) && !READ.equals(status) || status.compareTo(message.status) <= 0) return;
        message.status = status;
        store.save();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msgID", msgID);
        data.put("status", status);
        server.longConn.push(message.fromID, "person_message_status", data);
    }

    private MessageRecord find(String msgID) {
        for (MessageRecord each : store.data.messages) {
            if (each.msgID.equals(msgID)) return each;
        }
        return null;
    }

    /** The fields of PersonMsg and of getMsgList's "other" rows. */
    private Map<String, Object> fields(MessageRecord message) {
        Account from = store.byId(message.fromID);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", message.id);
        row.put("msgID", message.msgID);
        row.put("msgType", message.msgType);
        row.put("fromID", message.fromID);
        row.put("toID", message.toID);
        row.put("key", message.key);
        row.put("fromKey", message.fromKey);
        row.put("content", message.content);
        row.put("liveTime", message.liveTime);
        row.put("sendTime", message.sendTime);
        row.put("timeLength", message.timeLength);
        row.put("imageWidth", message.imageWidth);
        row.put("imageHeight", message.imageHeight);
        row.put("fileSize", message.fileSize);
        row.put("fileType", message.fileType);
        row.put("fileName", message.fileName);
        row.put("fromUsername", from == null ? "" : from.username);
        row.put("fromNickname", from == null ? "" : from.nickname);
        row.put("fromAvatar", from == null ? "" : from.avatar);
        return row;
    }

    private static String string(JsonObject frame, String name) {
        return frame.has(name) && !frame.get(name).isJsonNull() ? frame.get(name).getAsString() : "";
    }
}
