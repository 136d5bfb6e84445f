package com.dortarex.mixin.server;

// Stands in for the app's server: the contact endpoints (v1/contact/getList, getApplyList, apply,
// deal, delete, editView, saveMark) as ContactModelImpl sends them and ContactList, NewFriendList
// and UserBean parse the replies, and the notices the long connection pushes to the other side
// (friend_apply, pass_friend_apply, refuse_friend_apply, delete_friend) as HandleMsgService reads
// them. Friendships and requests are kept in ServerStore.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.ServerStore.Account;
import com.dortarex.mixin.server.ServerStore.ContactRecord;
import com.dortarex.mixin.server.ServerStore.FriendApply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ContactEndpoints {
    private final MixinServer server;
    private final ServerStore store;

    ContactEndpoints(MixinServer server) {
        this.server = server;
        this.store = server.store;
        server.route("/v1/contact/getList", true, this::getList);
        server.route("/v1/contact/getApplyList", true, this::getApplyList);
        server.route("/v1/contact/apply", true, this::apply);
        server.route("/v1/contact/deal", true, this::deal);
        server.route("/v1/contact/delete", true, this::delete);
        server.route("/v1/contact/editView", true, this::editView);
        server.route("/v1/contact/saveMark", true, this::saveMark);
    }

    /** lastTime: the user's contacts changed after it (0: all current ones). */
    private Object getList(Call call) throws ApiError {
        Account user = call.user();
        long lastTime = call.longParam("lastTime", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (store) {
            for (ContactRecord each : store.data.contacts) {
                if (each.userID != user.userID || each.updateTime <= lastTime) continue;
                if (lastTime == 0 && "2".equals(each.status)) continue;
                Account friend = store.byId(each.friendID);
                if (friend == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("contactID", each.contactID);
                row.put("friendID", friend.userID);
                row.put("username", friend.username);
                row.put("nickname", friend.nickname);
                row.put("avatar", friend.avatar);
                row.put("mark", each.mark);
                row.put("status", each.status);
                row.put("identity", each.identity);
                row.put("ecertPubkey", friend.ecertPubkey == null ? "" : friend.ecertPubkey);
                row.put("departID", DeptEndpoints.id(store, friend.department));
                row.put("departCode", friend.department);
                row.put("updateTime", each.updateTime);
                row.put("isDelete", "2".equals(each.status) ? 1 : 0);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The requests sent to the user: contactID is the request's id, friendID the applicant. */
    private Object getApplyList(Call call) throws ApiError {
        Account user = call.user();
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (store) {
            for (FriendApply each : store.data.applies) {
                Account from = each.toID == user.userID ? store.byId(each.fromID) : null;
                if (from == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("contactID", each.id);
                row.put("friendID", from.userID);
                row.put("username", from.username);
                row.put("nickname", from.nickname);
                row.put("avatar", from.avatar);
                row.put("status", each.status);
                row.put("identity", 1);
                row.put("attach", each.attach);
                rows.add(row);
            }
        }
        return rows;
    }

    /** username (name, mobile or e-mail), identity, attach: status "1" when already friends, else "0" (waiting). */
    private Object apply(Call call) throws ApiError {
        Account user = call.user();
        Account target = store.byLogin(call.require("username"));
        if (target == null) throw new ApiError("1002", "This user does not exist");
        if (target == user) throw new ApiError("1002", "You cannot add yourself");
        String status = "1";
        synchronized (store) {
            if (!user.friends.contains(target.userID)) {
                status = "0";
                FriendApply apply = null;
                for (FriendApply each : store.data.applies) {
                    if (each.fromID == user.userID && each.toID == target.userID && "0".equals(each.status)) apply = each;
                }
                if (apply == null) {
                    apply = new FriendApply();
                    apply.id = store.data.nextContactId++;
                    apply.fromID = user.userID;
                    apply.toID = target.userID;
                    store.data.applies.add(apply);
                }
                apply.attach = call.param("attach");
                apply.identity = (int) call.longParam("identity", 1);
                apply.time = System.currentTimeMillis();
                // NewFriendNotice
                Map<String, Object> notice = new LinkedHashMap<>();
                notice.put("contactID", apply.id);
                notice.put("friendID", user.userID);
                notice.put("friendUsername", user.username);
                notice.put("friendNickname", user.nickname);
                notice.put("friendAvatar", user.avatar);
                notice.put("identity", apply.identity);
                notice.put("attach", apply.attach);
                notice.put("createTime", apply.time);
                server.longConn.push(target.userID, "friend_apply", notice);
            }
            store.save();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userID", target.userID);
        data.put("username", target.username);
        data.put("nickname", target.nickname);
        data.put("avatar", target.avatar);
        data.put("status", status);
        return data;
    }

    /** contactID (request id), status (1 agree, 2 refuse), identity (the receiver's view of the new friend). */
    private Object deal(Call call) throws ApiError {
        Account user = call.user();
        long id = call.longParam("contactID", -1);
        String status = call.require("status");
        synchronized (store) {
            FriendApply apply = null;
            for (FriendApply each : store.data.applies) {
                if (each.id == id && each.toID == user.userID) apply = each;
            }
            if (apply == null) throw new ApiError("1002", "This request does not exist");
            if (!"0".equals(apply.status)) throw new ApiError("1002", "This request has already been handled");
            if (!"1".equals(status) && !"2".equals(status)) throw new ApiError("1001", "Wrong status");
            apply.status = status;
            Account from = store.byId(apply.fromID);
            Map<String, Object> notice = new LinkedHashMap<>();
            if ("1".equals(status) && from != null) {
                befriend(user, from, (int) call.longParam("identity", 1));
                ContactRecord record = befriend(from, user, apply.identity);
                // ContactNotice: the applicant's new contact
                notice.put("contactID", record.contactID);
                notice.put("friendID", user.userID);
                notice.put("username", user.username);
                notice.put("nickname", user.nickname);
                notice.put("mark", record.mark);
                notice.put("status", record.status);
                notice.put("avatar", user.avatar);
                notice.put("identity", record.identity);
                notice.put("online", server.longConn.isOnline(user.userID) ? 1 : 0);
                notice.put("ecertPubkey", user.ecertPubkey);
                notice.put("updateTime", record.updateTime);
                server.longConn.push(from.userID, "pass_friend_apply", notice);
            } else if (from != null) {
                notice.put("contactID", String.valueOf(apply.id));
                notice.put("friendID", String.valueOf(user.userID));
                server.longConn.push(from.userID, "refuse_friend_apply", notice);
            }
            store.save();
        }
        return null;
    }

    /** contactID: ends the friendship on both sides. */
    private Object delete(Call call) throws ApiError {
        Account user = call.user();
        synchronized (store) {
            ContactRecord record = own(user, call);
            Account friend = store.byId(record.friendID);
            drop(user, record.friendID);
            if (friend != null) {
                drop(friend, user.userID);
                server.longConn.push(friend.userID, "delete_friend", null);
            }
            store.save();
        }
        return null;
    }

    /** contactID, identity (1 shown normally, 2 only in the disguise mode). */
    private Object editView(Call call) throws ApiError {
        Account user = call.user();
        synchronized (store) {
            ContactRecord record = own(user, call);
            record.identity = (int) call.longParam("identity", record.identity);
            record.updateTime = System.currentTimeMillis();
            store.save();
        }
        return null;
    }

    /** contactID, mark: the user's remark for the friend. */
    private Object saveMark(Call call) throws ApiError {
        Account user = call.user();
        synchronized (store) {
            ContactRecord record = own(user, call);
            record.mark = call.param("mark");
            record.updateTime = System.currentTimeMillis();
            store.save();
        }
        return null;
    }

    /** The user's current contact record named by contactID, or error 1002. */
    private ContactRecord own(Account user, Call call) throws ApiError {
        long id = call.longParam("contactID", -1);
        for (ContactRecord each : store.data.contacts) {
            if (each.contactID == id && each.userID == user.userID && !"2".equals(each.status)) return each;
        }
        throw new ApiError("1002", "This contact does not exist");
    }

    private ContactRecord record(Account owner, long friendId) {
        for (ContactRecord each : store.data.contacts) {
            if (each.userID == owner.userID && each.friendID == friendId) return each;
        }
        return null;
    }

    private ContactRecord befriend(Account owner, Account friend, int identity) {
        ContactRecord record = record(owner, friend.userID);
        if (record == null) {
            record = new ContactRecord();
            record.contactID = store.data.nextContactId++;
            record.userID = owner.userID;
            record.friendID = friend.userID;
            store.data.contacts.add(record);
        }
        record.status = "1";
        record.identity = identity;
        record.updateTime = System.currentTimeMillis();
        if (!owner.friends.contains(friend.userID)) owner.friends.add(friend.userID);
        return record;
    }

    private void drop(Account owner, long friendId) {
        ContactRecord record = record(owner, friendId);
        if (record != null) {
            record.status = "2";
            record.updateTime = System.currentTimeMillis();
        }
        owner.friends.remove(Long.valueOf(friendId));
    }
}
