package com.dortarex.mixin.server;

// Stands in for the app's server: the points endpoints (v1/credit/log, shop, exchange, give,
// serialKey, v1/invit/used, index/creditRule and the goods pages the shop links to) as
// UserModelImpl, WebViewActivity and IntegralManagementActivity use them. Points are earned only
// by being bound as someone's inviter; no serial key is ever accepted. The points log is kept in
// credit.json in the data folder; the balance is the account's credit.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;
import com.dortarex.mixin.server.ServerStore.Account;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CreditEndpoints {
    /** Points the inviter gets when an account binds them (invit/used). */
    static final long INVITE_POINTS = 100;
    /** change_type of a log entry: points got (shown "+") or spent (shown "-"). */
    static final int GOT = 1;
    static final int SPENT = 0;

    /** A shop item: VIP time for points. */
    static class Goods {
        final long id;
        final String name;
        final long price;
        final int days;

        Goods(long id, String name, long price, int days) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.days = days;
        }
    }

    static final Goods[] SHOP = {
            new Goods(1, "VIP, 30 days", 300, 30),
            new Goods(2, "VIP, 365 days", 3000, 365),
    };

    static class Entry {
        long id;
        long userID;
        int change_type;
        long credits;
        String content;
        String created_at;
    }

    static class Data {
        long nextId = 1;
        List<Entry> log = new ArrayList<>();
        /** goods id -> times exchanged */
        Map<Long, Long> used = new HashMap<>();
    }

    private final MixinServer server;
    private final File file;
    private final Data data;

    CreditEndpoints(MixinServer server) throws IOException {
        this.server = server;
        file = new File(server.store.dir, "credit.json");
        Data loaded = file.exists()
                ? MixinServer.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class)
                : null;
        data = loaded != null ? loaded : new Data();
        server.route("/v1/credit/log", true, this::log);
        server.route("/v1/credit/shop", true, this::shop);
        server.route("/v1/credit/exchange", true, this::exchange);
        server.route("/v1/credit/give", true, this::give);
        server.route("/v1/credit/serialKey", true, this::serialKey);
        server.route("/v1/invit/used", true, this::invitUsed);
        server.route("/index/creditRule", false, this::rule);
        server.route("/credit/goods", false, this::goodsPage);
    }

    /** count, lastID (entries before it; 0 for the newest), type: the user's entries, newest first. */
    private Object log(Call call) throws ApiError {
        Account user = call.user();
        long lastId = call.longParam("lastID", 0);
        long count = call.longParam("count", 20);
        List<Entry> page = new ArrayList<>();
        for (int i = data.log.size() - 1; i >= 0 && page.size() < count; i--) {
            Entry entry = data.log.get(i);
            if (entry.userID == user.userID && (lastId <= 0 || entry.id < lastId)) page.add(entry);
        }
        return page;
    }

    private Object shop(Call call) throws ApiError {
        call.user();
        List<Map<String, Object>> items = new ArrayList<>();
        for (Goods goods : SHOP) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", goods.id);
            item.put("name", goods.name);
            item.put("picture", "");
            item.put("link", server.oneWayUrl() + "credit/goods?id=" + goods.id);
            item.put("category", "vip");
            item.put("price", goods.price);
            item.put("number", 0);
            item.put("used", data.used.containsKey(goods.id) ? data.used.get(goods.id) : 0L);
            items.add(item);
        }
        return items;
    }

    /** sid: the goods bought with the user's own points; the VIP time is added to what is left. */
    private Object exchange(Call call) throws ApiError, IOException {
        Account user = call.user();
        Goods goods = goods(call.longParam("sid", -1));
        if (goods == null) throw new ApiError("1001", "No such goods");
        if (user.credit < goods.price) throw new ApiError("1012", "Not enough points");
        user.credit -= goods.price;
        long from = user.vip() ? user.deadline : System.currentTimeMillis();
        user.isVip = 1;
        user.deadline = from + goods.days * 24L * 3600 * 1000;
        data.used.put(goods.id, (data.used.containsKey(goods.id) ? data.used.get(goods.id) : 0L) + 1);
        add(user, SPENT, goods.price, "Exchanged for " + goods.name);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("credit", user.credit);
        return reply;
    }

    /** friendID, credit: moves the points to another account; replies the donor's balance. */
    private Object give(Call call) throws ApiError, IOException {
        Account user = call.user();
        Account friend = server.store.byId(call.longParam("friendID", -1));
        long credit = call.longParam("credit", 0);
        if (friend == null || friend.userID == user.userID) throw new ApiError("1001", "No such user");
        if (credit <= 0) throw new ApiError("1001", "The points must be more than 0");
        if (user.credit < credit) throw new ApiError("1012", "Not enough points");
        user.credit -= credit;
        friend.credit += credit;
        add(user, SPENT, credit, "Donated to " + friend.username);
        add(friend, GOT, credit, "Donated by " + user.username);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("credit", user.credit);
        return reply;
    }

    /** key: no serial key is valid on this server. */
    private Object serialKey(Call call) throws ApiError {
        call.user();
        call.require("key");
        throw new ApiError("1013", "Invalid serial key");
    }

    /** username: the account that invited the user; it gets the invite points, once per invited account. */
    private Object invitUsed(Call call) throws ApiError, IOException {
        Account user = call.user();
        Account inviter = server.store.byLogin(call.require("username"));
        if (inviter == null || inviter.userID == user.userID) throw new ApiError("1001", "No such user");
        if (!user.mark.isEmpty()) throw new ApiError("1014", "An inviter is already bound");
        user.mark = inviter.username;
        inviter.credit += INVITE_POINTS;
        add(inviter, GOT, INVITE_POINTS, "Invited " + user.username);
        return null;
    }

    private Object rule(Call call) {
        String page = "<p>You get " + INVITE_POINTS + " points when someone you invited enters your account as"
                + " their inviter. Points buy VIP time in the shop and can be donated to a contact.</p>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Object goodsPage(Call call) throws ApiError {
        Goods goods = goods(call.longParam("id", -1));
        if (goods == null) throw new ApiError("1001", "No such goods");
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + goods.name + "</title></head>"
                + "<body><h2>" + goods.name + "</h2><p>" + goods.price + " points</p></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Goods goods(long id) {
        for (Goods goods : SHOP) {
            if (goods.id == id) return goods;
        }
        return null;
    }

    private void add(Account user, int changeType, long credits, String content) throws IOException {
        Entry entry = new Entry();
        entry.id = data.nextId++;
        entry.userID = user.userID;
        entry.change_type = changeType;
        entry.credits = credits;
        entry.content = content;
        entry.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        data.log.add(entry);
        Files.write(file.toPath(), MixinServer.GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
        server.store.save();
    }
}
