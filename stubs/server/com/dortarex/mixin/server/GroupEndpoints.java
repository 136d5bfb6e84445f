package com.dortarex.mixin.server;

// Stands in for the app's server: groups (v1/group/add, edit, delete, invite, agree, applyList, kick,
// getGroupUser, quit, my, setting, getInfo, spaceStatus, upload/groupAvatar), their messages
// (v1/message/groupMsg, v1/Message/groupMsgUnreadUser, a recall through message/abort with
// isGroup=1, the long connection's group_msg_read), files (v1/upload/groupFile in the app's chunks,
// group/fileList, deleteFile, file/index/group?id=) and notices (group/sendAffiche, getAfficheList,
// editAffiche, deleteAffiche), as GroupListModelImpl, UserModelImpl, SendGroupManager,
// UploadService and the bean parsers use them; and the system notices (system_notice,
// feedback/noticeRead), which only its console or a test's own call sends; the console also sets up the
// operator's groups and their notices. Each change is pushed
// over the long connection to the members who are connected; what a member missed comes with the
// long connection's login and with message/getMsgList. Kept in groups.json in the data folder;
// message keys and contents and file bytes stay as the app encrypted them.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.FileRecord;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class GroupEndpoints {
    /** EnumType.GroupInviteType: an invitation the invitee answers, or a join by the group's code. */
    static final int WITH_APPLY = 0, WITHOUT_APPLY = 1;
    /** EnumType.GroupInvite: members may invite (ON) or only the owner (OFF). */
    static final int INVITE_ON = 0;
    /** EnumType.GroupAnswerType, and an invitation's status once answered. */
    static final int APPLY = 1, REJECT = 2;
    /** actionType of a notice in group/applyList (EnumType.GroupNotifyQuit). */
    static final int KICKED = 1, DISSOLVED = 2;
    static final long SPACE = 1024L * 1024 * 1024;
    /** The password the app unwraps a group's key with (AES under its first 32 characters). */
    private static final String KEY_WRAP = "GROUP_PUBKEY_PASSWORD_PLACEHOLDER";
    static final int MAX_PERSON = 500;

    static class Group {
        long groupID;
        String groupName;
        String groupAvatar = "";
        long owner;
        /** The key the members' apps encrypt the group's messages and files under. */
        String pubkey;
        int joinWay = INVITE_ON;
        boolean deleted;
        long createTime;
        long updateTime;
    }

    /** A user in a group; isDelete 1 once they quit or were removed. */
    static class Member {
        long relationID;
        long groupID;
        long userID;
        long inviteID;
        /** The member's name in the group (group/setting mark). */
        String mark = "";
        int isPush = 1;
        /** Shown to a visitor (EnumType.FriendCircleVisible: 2 visible). */
        int identity = 2;
        int isDelete;
        long joinTime;
        long updateTime;
    }

    /** An invitation from fromID to toID: 0 waiting, else the answer. */
    static class Invite {
        long applyID;
        long groupID;
        long fromID;
        long toID;
        int status;
        long createTime;
    }

    /** Told to a user who was removed from a group or whose group was dissolved. */
    static class Notify {
        long noticeID;
        long groupID;
        String groupName;
        long toID;
        long actionID;
        int actionType;
        long createTime;
    }

    static class GroupMessage {
        long id;
        String msgID;
        long groupID;
        long fromID;
        String msgType;
        String key;
        String content;
        long liveTime;
        long sendTime;
        long timeLength;
        long imageWidth;
        long imageHeight;
        long fileSize;
        int fileType;
        String fileName;
        String atUser;
        List<Long> readers = new ArrayList<>();
        int abort;
        long abortTime;
    }

    static class GroupFile {
        long fileID;
        long groupID;
        long owner;
        String fileName;
        long fileSize;
        String key;
        int fileType;
        /** The store's upload that holds the bytes. */
        String content;
        String effectDay;
        long createTime;
        long deleteTime;
        long downloads;
    }

    static class Affiche {
        long id;
        long groupID;
        long accountID;
        String title;
        String content;
        int isStick;
        int deleted;
        long createTime;
        long updateTime;
    }

    static class SystemNote {
        long id;
        String content;
        long createTime;
        List<Long> readBy = new ArrayList<>();
    }

    static class Data {
        long nextId = 1;
        List<Group> groups = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        List<Invite> invites = new ArrayList<>();
        List<Notify> notifies = new ArrayList<>();
        List<GroupMessage> messages = new ArrayList<>();
        List<GroupFile> files = new ArrayList<>();
        List<Affiche> affiches = new ArrayList<>();
        List<SystemNote> notices = new ArrayList<>();
    }

    private final MixinServer server;
    private final ServerStore store;
    private final File file;
    private final Data data;
    private final SecureRandom random = new SecureRandom();

    GroupEndpoints(MixinServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        file = new File(store.dir, "groups.json");
        Data loaded = file.exists()
                ? MixinServer.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class)
                : null;
        data = loaded != null ? loaded : new Data();
        server.route("/v1/group/add", true, this::add);
        server.route("/v1/group/edit", true, this::edit);
        server.route("/v1/group/delete", true, this::delete);
        server.route("/v1/group/invite", true, this::invite);
        server.route("/v1/group/agree", true, this::agree);
        server.route("/v1/group/applyList", true, this::applyList);
        server.route("/v1/group/kick", true, this::kick);
        server.route("/v1/group/quit", true, this::quit);
        server.route("/v1/group/getGroupUser", true, this::members);
        server.route("/v1/group/my", true, this::my);
        server.route("/v1/group/getInfo", true, call -> Collections.singletonList(fields(liveGroup(call), call.user())));
        server.route("/v1/group/setting", true, this::setting);
        server.route("/v1/group/spaceStatus", true, this::spaceStatus);
        server.route("/v1/upload/groupAvatar", false, this::avatar);
        server.route("/v1/message/groupMsg", true, this::send);
        server.route("/v1/Message/groupMsgUnreadUser", true, this::unread);
        server.route("/v1/group/fileList", true, this::fileList);
        server.route("/v1/upload/groupFile", false, this::upload);
        server.route("/v1/group/deleteFile", true, this::deleteFile);
        server.route("/file/index/group", false, this::download);
        server.route("/v1/group/sendAffiche", true, this::sendAffiche);
        server.route("/v1/group/getAfficheList", true, this::afficheList);
        server.route("/v1/group/editAffiche", true, this::editAffiche);
        server.route("/v1/group/deleteAffiche", true, this::deleteAffiche);
        server.route("/v1/feedback/noticeRead", true, this::noticeRead);
        server.longConn.on("group_msg_read", (user, frame) -> {
            for (String msgID : frame.get("msgID").getAsString().split(",")) {
                GroupMessage message = message(msgID.trim());
                if (message != null && !message.readers.contains(user.userID)) message.readers.add(user.userID);
            }
            save();
        });
        server.longConn.on("login", (user, frame) -> {
            for (Map<String, Object> row : missed(user, time(frame, "lastGroupMsgTime"))) {
                server.longConn.push(user.userID, "group_message", row);
            }
            for (Map<String, Object> row : notices(user, time(frame, "lastNoticeTime"))) {
                server.longConn.push(user.userID, "system_notice", row);
            }
        });
    }

    // ---- groups and members ----

    /** groupName: a new group of the user, who must be VIP (the app lets only VIP users create one). */
    private Object add(Call call) throws ApiError, IOException {
        Account user = call.user();
        if (!user.vip()) throw new ApiError("1011", "Creating a group is for VIP members");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("groupID", newGroup(user, call.require("groupName")).groupID);
        return reply;
    }

    /**
     * The console's "group <name> | <account> ...": the operator, an account of the stand-in's own that
     * no phone logs in as (made here if missing; it has no password), sets up a group it owns and invites
     * the accounts, who answer in the app as they answer any invitation.
     */
    String consoleGroup(String name, String[] accounts) {
        Account operator = store.byName("operator");
        if (operator == null) {
            operator = new Account();
            operator.username = "operator";
            operator.nickname = "Operator";
            operator.created = System.currentTimeMillis();
            store.addAccount(operator);
        } else if (operator.pwd != null) {
            return "the account operator was registered by a user";
        }
        List<Account> invited = new ArrayList<>();
        for (String account : accounts) {
            Account to = store.byLogin(account);
            if (to == null) return "no account " + account;
            invited.add(to);
        }
        Group group = newGroup(operator, name);
        for (Account to : invited) invite(group, operator, to);
        save();
        return "group " + group.groupID + " \"" + name + "\" made by the operator, " + invited.size() + " invited";
    }

    private Group newGroup(Account owner, String name) {
        Group group = new Group();
        group.groupID = data.nextId++;
        group.groupName = name;
        group.owner = owner.userID;
        group.pubkey = wrap(String.format("%032x", new java.math.BigInteger(128, random)));
        group.createTime = group.updateTime = System.currentTimeMillis();
        data.groups.add(group);
        join(group, owner.userID, owner.userID);
        save();
        return group;
    }

    /** groupID, groupName or joinWay: owner only; the members are told by update_group_info. */
    private Object edit(Call call) throws ApiError, IOException {
        Group group = ownGroup(call);
        if (call.params.containsKey("groupName")) group.groupName = call.require("groupName");
        if (call.params.containsKey("joinWay")) group.joinWay = (int) call.longParam("joinWay", INVITE_ON);
        changed(group);
        return null;
    }

    /** groupID: the owner dissolves the group; each other member is told by delete_group and a notice. */
    private Object delete(Call call) throws ApiError, IOException {
        Group group = ownGroup(call);
        group.deleted = true;
        group.updateTime = System.currentTimeMillis();
        for (Member member : active(group)) {
            leave(member);
            if (member.userID != group.owner) notify(group, member.userID, group.owner, DISSOLVED);
        }
        save();
        pushAll(group, "delete_group", event(group, group.owner));
        return null;
    }

    /**
     * groupID, fromID (who shows the group), toID (user ids joined by commas), type: WITH_APPLY sends
     * each an invitation (invite_join_group); WITHOUT_APPLY is a join by the group's code, where toID
     * is the user. While joinWay is off only the owner invites, or lets a code in.
     */
    private Object invite(Call call) throws ApiError, IOException {
        Account user = call.user();
        Group group = liveGroup(call);
        int type = (int) call.longParam("type", WITH_APPLY);
        long from = type == WITHOUT_APPLY ? call.longParam("fromID", -1) : user.userID;
        if (member(group, from) == null) throw new ApiError("1507", "Not a member of this group");
        if (group.joinWay != INVITE_ON && from != group.owner) {
            throw new ApiError("1510", "Only the group owner can invite to this group");
        }
        Account inviter = store.byId(from);
        for (String id : call.require("toID").split(",")) {
            Account to = store.byId(Long.parseLong(id.trim()));
            if (to == null || member(group, to.userID) != null) continue;
            if (type == WITHOUT_APPLY) {
                if (to.userID != user.userID) throw new ApiError("1001", "A code lets in only the one who scans it");
                joined(group, join(group, to.userID, from));
                continue;
            }
            invite(group, inviter, to);
        }
        save();
        return Collections.singletonList(fields(group, user));
    }

    /** An invitation from inviter to to, pushed to it (invite_join_group), else in its applyList at its next login. */
    private void invite(Group group, Account inviter, Account to) {
        Invite invite = new Invite();
        invite.applyID = data.nextId++;
        invite.groupID = group.groupID;
        invite.fromID = inviter.userID;
        invite.toID = to.userID;
        invite.createTime = System.currentTimeMillis();
        data.invites.add(invite);
        server.longConn.push(to.userID, "invite_join_group", invitation(invite));
    }

    /** applyID, type (APPLY or REJECT): the invitee answers; a member who joins is told to all (join_group). */
    private Object agree(Call call) throws ApiError, IOException {
        Account user = call.user();
        long applyID = call.longParam("applyID", -1);
        for (Invite invite : data.invites) {
            if (invite.applyID != applyID || invite.toID != user.userID) continue;
            Group group = group(invite.groupID);
            if (group.deleted) throw new ApiError("1508", "This group was dissolved");
            if (invite.status != 0 || member(group, user.userID) != null) {
                throw new ApiError("1513", "This invitation was already answered");
            }
            int type = (int) call.longParam("type", 0);
            if (type != APPLY && type != REJECT) throw new ApiError("1001", "Missing field: type");
            invite.status = type;
            if (type == APPLY) {
                joined(group, join(group, user.userID, invite.fromID));
            } else {
                server.longConn.push(invite.fromID, "refuse_join_group", event(group, user.userID));
            }
            save();
            return null;
        }
        throw new ApiError("1505", "No such invitation");
    }

    /** The user's waiting invitations (apply) and the removals and dissolutions they were told of (notice). */
    private Object applyList(Call call) throws ApiError {
        Account user = call.user();
        List<Map<String, Object>> applies = new ArrayList<>();
        for (Invite invite : data.invites) {
            if (invite.toID == user.userID && invite.status == 0 && !group(invite.groupID).deleted) {
                // numbers here, where FriendCircleInfoList reads them; strings in the push
                Map<String, Object> row = invitation(invite);
                for (String id : new String[]{"applyID", "groupID", "inviteID"}) row.put(id, Long.parseLong((String) row.get(id)));
                applies.add(row);
            }
        }
        List<Map<String, Object>> notices = new ArrayList<>();
        for (Notify notify : data.notifies) {
            if (notify.toID != user.userID) continue;
            Group group = group(notify.groupID);
            Account actor = store.byId(notify.actionID);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("noticeID", notify.noticeID);
            row.put("createTime", notify.createTime);
            row.put("groupID", notify.groupID);
            row.put("actionID", notify.actionID);
            row.put("actionType", notify.actionType);
            row.put("groupName", notify.groupName);
            row.put("groupAvatar", group.groupAvatar);
            row.put("actionUsername", actor.username);
            row.put("actionNickname", actor.nickname);
            row.put("actionAvatar", actor.avatar);
            notices.add(row);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("apply", applies);
        reply.put("notice", notices);
        return reply;
    }

    /** groupID, userID (ids joined by commas): the owner removes members; they and the others are told (kick_group). */
    private Object kick(Call call) throws ApiError, IOException {
        Group group = ownGroup(call);
        for (String id : call.require("userID").split(",")) {
            Member member = member(group, Long.parseLong(id.trim()));
            if (member == null || member.userID == group.owner) continue;
            List<Member> told = active(group);
            leave(member);
            notify(group, member.userID, group.owner, KICKED);
            // once the member is out, so that the members' apps read the change when they are told
            pushAll(told, "kick_group", event(group, member.userID));
        }
        changed(group);
        return null;
    }

    /** groupID: the user leaves (quit_group to all); an owner who leaves hands the group to the longest member (group_owner). */
    private Object quit(Call call) throws ApiError, IOException {
        Account user = call.user();
        Group group = liveGroup(call);
        Member member = member(group, user.userID);
        if (member == null) throw new ApiError("1507", "Not a member of this group");
        List<Member> told = active(group);
        leave(member);
        pushAll(told, "quit_group", event(group, user.userID));
        List<Member> left = active(group);
        if (left.isEmpty()) {
            group.deleted = true;
        } else if (group.owner == user.userID) {
            group.owner = left.get(0).userID;
            pushAll(group, "group_owner", event(group, group.owner));
        }
        changed(group);
        return null;
    }

    /** groupID, lastTime: the members changed since then, those who left included (isDelete 1). */
    private Object members(Call call) throws ApiError {
        Account user = call.user();
        Group group = liveGroup(call);
        if (member(group, user.userID) == null) throw new ApiError("1507", "Not a member of this group");
        long lastTime = call.longParam("lastTime", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member member : data.members) {
            if (member.groupID != group.groupID || member.updateTime <= lastTime) continue;
            Account account = store.byId(member.userID);
            Account inviter = store.byId(member.inviteID);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("relationID", member.relationID);
            row.put("accountID", member.userID);
            row.put("inviteID", member.inviteID);
            row.put("isDelete", member.isDelete);
            row.put("createTime", member.joinTime);
            row.put("updateTime", member.updateTime);
            row.put("mark", member.mark);
            row.put("accountUsername", account.username);
            row.put("accountNickname", account.nickname);
            row.put("accountMark", member.mark);
            row.put("accountAvatar", account.avatar);
            row.put("inviteUsername", inviter.username);
            row.put("inviteNickname", inviter.nickname);
            row.put("inviteAvatar", inviter.avatar);
            rows.add(row);
        }
        return rows;
    }

    /** lastTime: the user's groups changed since then, those the user left or lost included (isDelete 1). */
    private Object my(Call call) throws ApiError {
        Account user = call.user();
        long lastTime = call.longParam("lastTime", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Group group : data.groups) {
            Member member = latest(group, user.userID);
            if (member != null && Math.max(group.updateTime, member.updateTime) > lastTime) rows.add(fields(group, user));
        }
        if (!rows.isEmpty()) return rows;
        // no data at all: FriendCircleGroupList reads an empty array as one group without an id
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errCode", "0");
        reply.put("errMessage", "");
        return Raw.json(reply);
    }

    /** groupID, and mark (the user's name in the group), isPush or identity: the user's own settings. */
    private Object setting(Call call) throws ApiError, IOException {
        Account user = call.user();
        Group group = liveGroup(call);
        Member member = member(group, user.userID);
        if (member == null) throw new ApiError("1507", "Not a member of this group");
        if (call.params.containsKey("mark")) member.mark = call.param("mark");
        member.isPush = (int) call.longParam("isPush", member.isPush);
        member.identity = (int) call.longParam("identity", member.identity);
        member.updateTime = System.currentTimeMillis();
        save();
        return null;
    }

    /** groupID: the space the group's files take (used) of what it has (total). */
    private Object spaceStatus(Call call) throws ApiError {
        Group group = liveGroup(call);
        if (member(group, call.user().userID) == null) throw new ApiError("1507", "Not a member of this group");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("used", used(group));
        reply.put("total", SPACE);
        return reply;
    }

    /** groupID, the picture in one Base64 chunk (content, isEnd=1): the owner's new group avatar. */
    private Object avatar(Call call) throws Exception {
        Group group = ownGroup(call);
        FileRecord record = server.accounts.receiveChunk(call, call.user(), "groupAvatar");
        if (record.complete) {
            group.groupAvatar = server.accounts.fileUrl(record.id);
            changed(group);
        }
        return CloudEndpoints.chunkReply(record, record.complete ? group.groupAvatar : "");
    }

    // ---- messages ----

    /**
     * msgID, groupID, msgType, key, content, liveTime, atUser (and the file fields): stored and
     * pushed to the other members (group_message); 1508 for a dissolved group, 1507 for a non-member.
     */
    private Object send(Call call) throws ApiError, IOException {
        Account user = call.user();
        Group group = group(call.longParam("groupID", -1));
        if (group == null || group.deleted) throw new ApiError("1508", "This group was dissolved");
        if (member(group, user.userID) == null) throw new ApiError("1507", "You are not in this group");
        GroupMessage message = message(call.require("msgID"));
        if (message == null) {
            message = new GroupMessage();
            message.id = data.nextId++;
            message.msgID = call.require("msgID");
            message.groupID = group.groupID;
            message.fromID = user.userID;
            message.msgType = call.require("msgType");
            message.key = call.param("key");
            message.content = call.param("content");
            message.liveTime = call.longParam("liveTime", -1);
            message.sendTime = System.currentTimeMillis();
            message.timeLength = call.longParam("timeLength", 0);
            message.imageWidth = call.longParam("imageWidth", 0);
            message.imageHeight = call.longParam("imageHeight", 0);
            message.fileSize = call.longParam("fileSize", 0);
            message.fileType = (int) call.longParam("fileType", 0);
            message.fileName = call.param("fileName");
            message.atUser = call.param("atUser");
            data.messages.add(message);
            save();
            for (Member member : active(group)) {
                if (member.userID != user.userID) server.longConn.push(member.userID, "group_message", fields(message));
            }
        } else if (message.fromID != user.userID) {
            throw new ApiError("1002", "This message id is taken");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("msgID", message.msgID);
        // a string: SendGroupManager reads it with Long.parseLong((String) ...)
        reply.put("sendTime", String.valueOf(message.sendTime));
        return reply;
    }

    /** msgID, groupID: the members (userID) who have not read the user's message. */
    private Object unread(Call call) throws ApiError {
        Account user = call.user();
        GroupMessage message = message(call.require("msgID"));
        if (message == null || message.fromID != user.userID) throw new ApiError("1002", "This message does not exist");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member member : active(group(message.groupID))) {
            if (member.userID == user.userID || message.readers.contains(member.userID)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("userID", String.valueOf(member.userID));
            rows.add(row);
        }
        return rows;
    }

    /** message/abort with isGroup=1: msgID, type; the sender's group message is withdrawn (group_message_abort). */
    Object abort(Call call) throws ApiError, IOException {
        Account user = call.user();
        GroupMessage message = message(call.require("msgID"));
        if (message == null || message.fromID != user.userID) throw new ApiError("1002", "This message does not exist");
        int type = (int) call.longParam("type", 0);
        if (type != 1 && type != 2) throw new ApiError("1001", "Wrong type");
        message.abort = type;
        message.abortTime = System.currentTimeMillis();
        save();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("msgID", message.msgID);
        row.put("type", String.valueOf(type));
        for (Member member : active(group(message.groupID))) {
            if (member.userID != user.userID) server.longConn.push(member.userID, "group_message_abort", row);
        }
        return null;
    }

    /** The group messages sent to the user's groups after lastTime, while the user was in them (getMsgList's groupMessage). */
    List<Map<String, Object>> missed(Account user, long lastTime) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (GroupMessage message : data.messages) {
            if (message.sendTime <= lastTime || message.abort != 0 || message.fromID == user.userID) continue;
            Member member = latest(group(message.groupID), user.userID);
            if (member != null && message.sendTime >= member.joinTime
                    && (member.isDelete == 0 || message.sendTime <= member.updateTime)) {
                rows.add(fields(message));
            }
        }
        return rows;
    }

    // ---- files ----

    /** groupID: the group's files. */
    private Object fileList(Call call) throws ApiError {
        Group group = liveGroup(call);
        if (member(group, call.user().userID) == null) throw new ApiError("1507", "Not a member of this group");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (GroupFile each : data.files) {
            if (each.groupID == group.groupID) rows.add(fields(each));
        }
        return rows;
    }

    /**
     * One chunk of a file for groupID (content in Base64 at startHand, fileID after the first,
     * isEnd=1 last) with fileName, key, day, fileType, mimeType: the last one lists the new file.
     */
    private Object upload(Call call) throws Exception {
        Account user = call.user();
        Group group = liveGroup(call);
        if (member(group, user.userID) == null) throw new ApiError("1507", "Not a member of this group");
        FileRecord record = server.accounts.receiveChunk(call, user, "group");
        if (!record.complete) return CloudEndpoints.chunkReply(record, "");
        GroupFile each = new GroupFile();
        each.fileID = data.nextId++;
        each.groupID = group.groupID;
        each.owner = user.userID;
        each.fileName = call.require("fileName");
        each.fileSize = record.size;
        each.key = call.param("key");
        each.fileType = (int) call.longParam("fileType", 0);
        each.content = record.id;
        each.effectDay = call.param("day");
        each.createTime = System.currentTimeMillis();
        long days = call.longParam("day", -1);
        each.deleteTime = days > 0 ? each.createTime + days * 24 * 3600 * 1000 : 0;
        data.files.add(each);
        save();
        return Raw.json(Collections.singletonList(fields(each)));
    }

    /** fileID: the uploader or the group's owner deletes a file. */
    private Object deleteFile(Call call) throws ApiError, IOException {
        Account user = call.user();
        GroupFile each = file(call.longParam("fileID", -1));
        Group group = each == null ? null : group(each.groupID);
        if (group == null || member(group, user.userID) == null) throw new ApiError("1004", "No such file");
        if (each.owner != user.userID && group.owner != user.userID) {
            throw new ApiError("1510", "Only the uploader or the group owner can delete this file");
        }
        data.files.remove(each);
        store.content(each.content).delete();
        save();
        return null;
    }

    /** id: a group file's bytes, as uploaded. */
    private Object download(Call call) throws Exception {
        GroupFile each = file(call.longParam("id", -1));
        if (each == null) throw new ApiError("1004", "No such file");
        each.downloads++;
        save();
        return new Raw("application/octet-stream", Files.readAllBytes(store.content(each.content).toPath()));
    }

    // ---- notices ----

    /** groupID, title, content: the owner publishes a notice (group_affiche to the members). */
    private Object sendAffiche(Call call) throws ApiError, IOException {
        Group group = ownGroup(call);
        return fields(publish(group, call.user(), call.require("title"), call.require("content")));
    }

    private Affiche publish(Group group, Account owner, String title, String content) {
        Affiche affiche = new Affiche();
        affiche.id = data.nextId++;
        affiche.groupID = group.groupID;
        affiche.accountID = owner.userID;
        affiche.title = title;
        affiche.content = content;
        affiche.createTime = affiche.updateTime = System.currentTimeMillis();
        data.affiches.add(affiche);
        afficheChanged(group);
        return affiche;
    }

    /** groupID, lastTime: the group's notices changed since then, deleted ones flagged (delete_flag 1). */
    private Object afficheList(Call call) throws ApiError {
        Group group = liveGroup(call);
        if (member(group, call.user().userID) == null) throw new ApiError("1507", "Not a member of this group");
        long lastTime = call.longParam("lastTime", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Affiche affiche : data.affiches) {
            if (affiche.groupID == group.groupID && affiche.updateTime > lastTime) rows.add(fields(affiche));
        }
        return rows;
    }

    /** id, title, content, isStick: the owner edits a notice. */
    private Object editAffiche(Call call) throws ApiError, IOException {
        Affiche affiche = ownAffiche(call);
        String title = call.require("title");
        String content = call.require("content");
        affiche.isStick = (int) call.longParam("isStick", affiche.isStick);
        return fields(edit(affiche, title, content));
    }

    private Affiche edit(Affiche affiche, String title, String content) {
        affiche.title = title;
        affiche.content = content;
        affiche.updateTime = System.currentTimeMillis();
        afficheChanged(group(affiche.groupID));
        return affiche;
    }

    /** id: the owner deletes a notice. */
    private Object deleteAffiche(Call call) throws ApiError, IOException {
        remove(ownAffiche(call));
        return null;
    }

    private void remove(Affiche affiche) {
        affiche.deleted = 1;
        affiche.updateTime = System.currentTimeMillis();
        afficheChanged(group(affiche.groupID));
    }

    /**
     * The console's "affiche <group> | <title> | <text>", "affiche-edit <group> | <title> | <new title> | <text>"
     * and "affiche-delete <group> | <title>": the operator publishes, edits or deletes a notice in a group it
     * owns, as the owner's app does through group/sendAffiche, editAffiche and deleteAffiche.
     */
    String consoleAffiche(String command, String[] parts) {
        Account operator = store.byName("operator");
        Group group = null;
        for (Group each : data.groups) {
            if (operator != null && each.owner == operator.userID && !each.deleted && each.groupName.equals(parts[0])) group = each;
        }
        if (group == null) return "the operator owns no group " + parts[0];
        if (command.equals("affiche")) {
            return parts.length < 3 ? "affiche <group> | <title> | <text>"
                    : "notice " + publish(group, operator, parts[1], parts[2]).id + " published in \"" + group.groupName + "\"";
        }
        for (Affiche affiche : data.affiches) {
            if (affiche.groupID != group.groupID || affiche.deleted != 0 || parts.length < 2 || !affiche.title.equals(parts[1])) continue;
            if (command.equals("affiche-delete")) {
                remove(affiche);
                return "notice " + affiche.id + " deleted";
            }
            return parts.length < 4 ? "affiche-edit <group> | <title> | <new title> | <text>"
                    : "notice " + edit(affiche, parts[2], parts[3]).id + " edited";
        }
        return "no notice " + (parts.length > 1 ? parts[1] : "") + " in \"" + group.groupName + "\"";
    }

    // ---- system notices ----

    /**
     * Sends a system notice to every account: pushed to those connected; the others get it when they come back,
     * told by TPN (tpn.notify) as for a message, so an app that is away fetches it.
     * "title | text" is an announcement (SystemNoticeBean.parseNotice's type 11, which opens on its own screen).
     */
    String sendSystemNotice(String content) {
        SystemNote note = new SystemNote();
        note.id = data.nextId++;
        note.content = content;
        note.createTime = System.currentTimeMillis();
        String[] parts = content.split("\\|", 2);
        if (parts.length == 2) {
            JsonObject announcement = new JsonObject();
            announcement.addProperty("noticeId", String.valueOf(note.id));
            announcement.addProperty("title", parts[0].trim());
            announcement.addProperty("contentText", parts[1].trim());
            announcement.addProperty("publishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(note.createTime)));
            announcement.addProperty("attibuteName", "None");
            JsonObject notice = new JsonObject();
            notice.addProperty("type", "11");
            notice.add("content", announcement);
            note.content = notice.toString();
        }
        data.notices.add(note);
        save();
        int online = 0;
        for (Account account : store.accounts()) {
            if (server.longConn.push(account.userID, "system_notice", fields(note))) online++;
            else server.tpn.notify(account.userID);
        }
        return "system notice " + note.id + " sent to " + store.accounts().size() + " accounts (" + online + " connected)";
    }

    /** id: the user read a system notice. */
    private Object noticeRead(Call call) throws ApiError, IOException {
        Account user = call.user();
        for (SystemNote note : data.notices) {
            if (note.id == call.longParam("id", -1)) {
                if (!note.readBy.contains(user.userID)) note.readBy.add(user.userID);
                save();
                return null;
            }
        }
        throw new ApiError("1004", "No such notice");
    }

    /** The system notices sent after lastTime that the user has not read (getMsgList's systemNotice). */
    List<Map<String, Object>> notices(Account user, long lastTime) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SystemNote note : data.notices) {
            if (note.createTime > lastTime && note.createTime >= user.created && !note.readBy.contains(user.userID)) {
                rows.add(fields(note));
            }
        }
        return rows;
    }

    /** Waiting invitations of the user (the login's groupCount). */
    int waitingInvites(Account user) {
        int count = 0;
        for (Invite invite : data.invites) {
            if (invite.toID == user.userID && invite.status == 0) count++;
        }
        return count;
    }

    // ---- helpers ----

    private Member join(Group group, long userId, long inviteId) {
        Member member = new Member();
        member.relationID = data.nextId++;
        member.groupID = group.groupID;
        member.userID = userId;
        member.inviteID = inviteId;
        member.joinTime = member.updateTime = System.currentTimeMillis();
        data.members.add(member);
        group.updateTime = member.updateTime;
        return member;
    }

    /**
     * Tells the other members that someone joined: the group as each sees it, and who joined. The one
     * who joined answered or scanned, and their app notes the join itself once the reply comes.
     */
    private void joined(Group group, Member member) {
        for (Member each : active(group)) {
            if (each.userID == member.userID) continue;
            Map<String, Object> row = fields(group, store.byId(each.userID));
            row.put("userID", String.valueOf(member.userID));
            row.put("username", store.byId(member.userID).username);
            server.longConn.push(each.userID, "join_group", row);
        }
    }

    private void leave(Member member) {
        member.isDelete = 1;
        member.updateTime = System.currentTimeMillis();
    }

    private void notify(Group group, long toID, long actionID, int actionType) {
        Notify notify = new Notify();
        notify.noticeID = data.nextId++;
        notify.groupID = group.groupID;
        notify.groupName = group.groupName;
        notify.toID = toID;
        notify.actionID = actionID;
        notify.actionType = actionType;
        notify.createTime = System.currentTimeMillis();
        data.notifies.add(notify);
    }

    /** Saves a change to the group and tells the members (update_group_info). */
    private void changed(Group group) {
        group.updateTime = System.currentTimeMillis();
        save();
        pushAll(group, "update_group_info", event(group, group.owner));
    }

    private void afficheChanged(Group group) {
        save();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("groupID", group.groupID);
        pushAll(group, "group_affiche", row);
    }

    private void pushAll(Group group, String action, Object row) {
        pushAll(active(group), action, row);
    }

    private void pushAll(List<Member> members, String action, Object row) {
        for (Member member : members) server.longConn.push(member.userID, action, row);
    }

    /** groupID, userID, username: the data of group_owner, kick_group, quit_group and delete_group. */
    private Map<String, Object> event(Group group, long userId) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("groupID", group.groupID);
        row.put("userID", userId);
        row.put("username", store.byId(userId).username);
        return row;
    }

    private Group group(long groupId) {
        for (Group group : data.groups) {
            if (group.groupID == groupId) return group;
        }
        return null;
    }

    /** The group of the call's groupID; 1508 when there is none or it was dissolved. */
    private Group liveGroup(Call call) throws ApiError {
        Group group = group(call.longParam("groupID", -1));
        if (group == null || group.deleted) throw new ApiError("1508", "This group was dissolved");
        return group;
    }

    /** The call's group, which the user must own. */
    private Group ownGroup(Call call) throws ApiError {
        Group group = liveGroup(call);
        if (group.owner != call.user().userID) throw new ApiError("1510", "Only the group owner can do this");
        return group;
    }

    private Affiche ownAffiche(Call call) throws ApiError {
        long id = call.longParam("id", -1);
        for (Affiche affiche : data.affiches) {
            if (affiche.id == id && affiche.deleted == 0) {
                Group group = group(affiche.groupID);
                if (group.deleted) throw new ApiError("1508", "This group was dissolved");
                if (group.owner != call.user().userID) throw new ApiError("1510", "Only the group owner can do this");
                return affiche;
            }
        }
        throw new ApiError("1004", "No such notice");
    }

    /** The user's membership while it lasts, else null. */
    private Member member(Group group, long userId) {
        Member member = latest(group, userId);
        return member != null && member.isDelete == 0 && !group.deleted ? member : null;
    }

    /** The user's last membership of the group, left or not. */
    private Member latest(Group group, long userId) {
        Member found = null;
        for (Member member : data.members) {
            if (member.groupID == group.groupID && member.userID == userId) found = member;
        }
        return found;
    }

    private List<Member> active(Group group) {
        List<Member> members = new ArrayList<>();
        for (Member member : data.members) {
            if (member.groupID == group.groupID && member.isDelete == 0) members.add(member);
        }
        return members;
    }

    private GroupMessage message(String msgID) {
        for (GroupMessage message : data.messages) {
            if (message.msgID.equals(msgID)) return message;
        }
        return null;
    }

    private GroupFile file(long fileId) {
        for (GroupFile each : data.files) {
            if (each.fileID == fileId) return each;
        }
        return null;
    }

    private long used(Group group) {
        long used = 0;
        for (GroupFile each : data.files) {
            if (each.groupID == group.groupID) used += each.fileSize;
        }
        return used;
    }

    /** The fields FriendCircleGroupList.parseGroup reads, as the user sees the group. */
    private Map<String, Object> fields(Group group, Account user) {
        Member member = latest(group, user.userID);
        Member owner = latest(group, group.owner);
        Account creator = store.byId(group.owner);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("relationID", member == null ? 0 : member.relationID);
        row.put("createTime", group.createTime);
        row.put("updateTime", Math.max(group.updateTime, member == null ? 0 : member.updateTime));
        row.put("groupID", group.groupID);
        row.put("createUserID", group.owner);
        row.put("groupName", group.groupName);
        row.put("groupAvatar", group.groupAvatar);
        row.put("pubkey", group.pubkey);
        row.put("mark", member == null ? "" : member.mark);
        row.put("createUsername", creator.username);
        row.put("createNickname", creator.nickname);
        row.put("createMark", owner == null ? "" : owner.mark);
        row.put("createAvatar", creator.avatar);
        row.put("isPush", member == null ? 1 : member.isPush);
        row.put("isDelete", member(group, user.userID) == null ? 1 : 0);
        row.put("isDepart", 0);
        row.put("identity", member == null ? 2 : member.identity);
        row.put("maxPerson", MAX_PERSON);
        row.put("nowPerson", active(group).size());
        row.put("spaceSize", SPACE);
        row.put("usedSize", used(group));
        row.put("joinWay", group.joinWay);
        return row;
    }

    /** The fields of GroupInviteJoin (invite_join_group) and of group/applyList's apply rows. */
    private Map<String, Object> invitation(Invite invite) {
        Group group = group(invite.groupID);
        Account from = store.byId(invite.fromID);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("applyID", String.valueOf(invite.applyID));
        row.put("groupID", String.valueOf(group.groupID));
        row.put("groupName", group.groupName);
        row.put("groupAvatar", group.groupAvatar);
        row.put("inviteID", String.valueOf(from.userID));
        row.put("inviteUsername", from.username);
        row.put("inviteNickname", from.nickname);
        row.put("inviteAvatar", from.avatar);
        row.put("createTime", invite.createTime);
        row.put("count", String.valueOf(waitingInvites(store.byId(invite.toID))));
        return row;
    }

    /** The fields of GroupMsg (group_message) and of getMsgList's groupMessage rows. */
    private Map<String, Object> fields(GroupMessage message) {
        Account from = store.byId(message.fromID);
        Group group = group(message.groupID);
        Member member = latest(group, message.fromID);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", message.id);
        row.put("msgID", message.msgID);
        row.put("groupID", message.groupID);
        row.put("groupAvatar", group.groupAvatar);
        row.put("msgType", message.msgType);
        row.put("key", message.key);
        row.put("content", message.content);
        row.put("sendTime", message.sendTime);
        row.put("liveTime", message.liveTime);
        row.put("timeLength", message.timeLength);
        row.put("imageWidth", message.imageWidth);
        row.put("imageHeight", message.imageHeight);
        row.put("fileSize", message.fileSize);
        row.put("fileType", String.valueOf(message.fileType));
        row.put("fileName", message.fileName);
        row.put("atUser", message.atUser);
        row.put("groupMark", member == null ? "" : member.mark);
        row.put("fromID", message.fromID);
        row.put("fromUsername", from.username);
        row.put("fromNickname", from.nickname);
        row.put("fromAvatar", from.avatar);
        return row;
    }

    /** The fields FriendCircleFileList reads. */
    private Map<String, Object> fields(GroupFile each) {
        Account owner = store.byId(each.owner);
        Member member = latest(group(each.groupID), each.owner);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("fileID", each.fileID);
        row.put("fileName", each.fileName);
        row.put("fileSize", each.fileSize);
        row.put("deleteTime", each.deleteTime);
        row.put("createTime", each.createTime);
        row.put("downloadNumber", each.downloads);
        row.put("createUserID", each.owner);
        row.put("createUsername", owner.username);
        row.put("createNickname", owner.nickname);
        row.put("createAvatar", owner.avatar);
        row.put("createGroupMark", member == null ? "" : member.mark);
        row.put("effectDay", each.effectDay);
        row.put("key", each.key);
        row.put("fileType", each.fileType);
        // A path, which the app resolves on its one-way base.
        row.put("downloadUrl", "/file/index/group?id=" + each.fileID);
        return row;
    }

    /** The fields FriendCircleAfficheList reads. */
    private Map<String, Object> fields(Affiche affiche) {
        Account author = store.byId(affiche.accountID);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", affiche.id);
        row.put("groupID", affiche.groupID);
        row.put("accountID", affiche.accountID);
        row.put("createTime", affiche.createTime);
        row.put("updateTime", affiche.updateTime);
        row.put("username", author.username);
        row.put("nickname", author.nickname);
        row.put("title", affiche.title);
        row.put("content", affiche.content);
        row.put("delete_flag", affiche.deleted);
        row.put("isStick", affiche.isStick);
        return row;
    }

    /** The fields SystemNotice (system_notice) and getMsgList's systemNotice rows carry. */
    private static Map<String, Object> fields(SystemNote note) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", note.id);
        row.put("content", note.content);
        row.put("createTime", note.createTime);
        return row;
    }

    /** The group's key as the app keeps it: AES-CBC under KEY_WRAP (its first 16 bytes the IV), in Base64. */
    private static String wrap(String key) {
        try {
            byte[] wrapKey = KEY_WRAP.substring(0, 32).getBytes(StandardCharsets.UTF_8);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new IvParameterSpec(wrapKey, 0, 16));
            return Base64.getEncoder().encodeToString(aes.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long time(JsonObject frame, String name) {
        return frame.has(name) ? frame.get(name).getAsLong() : Long.MAX_VALUE;
    }

    private void save() {
        try {
            Files.write(file.toPath(), MixinServer.GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("groups not saved: " + e, e);
        }
    }
}
