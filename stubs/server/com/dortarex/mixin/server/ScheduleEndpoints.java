package com.dortarex.mixin.server;

// Stands in for the app's server: the calendar endpoints (v1/schedule/addSchedule, getScheduleList,
// cancelSchedule, deleteSchedule) as ScheduleCreateActivity and the calendar models use them.
// Schedules are kept in schedules.json in the data folder.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.ServerStore.Account;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class ScheduleEndpoints {
    /** One schedule as the app's ScheduleList parser reads it. */
    static class Item {
        long id;
        int level;
        String startTime;
        String endTime;
        String toIDs = "";
        long createUser;
        String title;
        String content;
        long createTime;
        long updateTime;
    }

    private final MixinServer server;
    private final Gson gson = new Gson();

    ScheduleEndpoints(MixinServer server) {
        this.server = server;
        server.route("/v1/schedule/addSchedule", true, this::add);
        server.route("/v1/schedule/getScheduleList", true, this::list);
        server.route("/v1/schedule/cancelSchedule", true, this::cancel);
        server.route("/v1/schedule/deleteSchedule", true, this::delete);
    }

    /** level, startTime, endTime ("yyyy-MM-dd HH:mm"), toIDs (comma-separated user ids), title, content. */
    private synchronized Object add(Call call) throws ApiError, IOException {
        Account user = call.user();
        Item item = new Item();
        item.level = (int) call.longParam("level", 1);
        item.startTime = toServerTime(call.require("startTime"));
        item.endTime = toServerTime(call.require("endTime"));
        item.toIDs = call.param("toIDs");
        item.title = call.require("title");
        item.content = call.require("content");
        item.createUser = user.userID;
        List<Item> items = load();
        long id = 1;
        for (Item other : items) id = Math.max(id, other.id + 1);
        item.id = id;
        item.createTime = System.currentTimeMillis();
        item.updateTime = nextUpdateTime(items);
        items.add(item);
        save(items);
        return null;
    }

    /** The user's own and invited schedules changed after lastTime, oldest change first. */
    private synchronized Object list(Call call) throws ApiError, IOException {
        Account user = call.user();
        long lastTime = call.longParam("lastTime", 0);
        List<Item> result = new ArrayList<>();
        for (Item item : load()) {
            if (item.updateTime > lastTime && sees(item, user.userID)) result.add(item);
        }
        result.sort((a, b) -> Long.compare(a.updateTime, b.updateTime));
        return result;
    }

    /** The creator ends the schedule now; the change reaches every member's next sync. */
    private synchronized Object cancel(Call call) throws ApiError, IOException {
        Account user = call.user();
        List<Item> items = load();
        Item item = find(items, call.longParam("scheduleID", -1), user.userID);
        if (item.createUser != user.userID) throw new ApiError("1002", "Only the creator can cancel");
        item.endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        item.updateTime = nextUpdateTime(items);
        save(items);
        return null;
    }

    /** The creator removes the schedule; an invited user leaves it. */
    private synchronized Object delete(Call call) throws ApiError, IOException {
        Account user = call.user();
        List<Item> items = load();
        Item item = find(items, call.longParam("scheduleID", -1), user.userID);
        if (item.createUser == user.userID) {
            items.remove(item);
        } else {
            List<String> ids = new ArrayList<>(Arrays.asList(item.toIDs.split(",")));
            ids.remove(String.valueOf(user.userID));
            item.toIDs = String.join(",", ids);
        }
        save(items);
        return null;
    }

    private static boolean sees(Item item, long userId) {
        return item.createUser == userId || Arrays.asList(item.toIDs.split(",")).contains(String.valueOf(userId));
    }

    private static Item find(List<Item> items, long id, long userId) throws ApiError {
        for (Item item : items) {
            if (item.id == id && sees(item, userId)) return item;
        }
        throw new ApiError("1004", "No such schedule");
    }

    private static long nextUpdateTime(List<Item> items) {
        long time = System.currentTimeMillis();
        for (Item item : items) time = Math.max(time, item.updateTime + 1);
        return time;
    }

    /** The app sends minutes; its store reads back "yyyy-MM-dd HH:mm:ss". */
    private static String toServerTime(String value) throws ApiError {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (ParseException e) {
            throw new ApiError("1001", "Bad time: " + value);
        }
    }

    /** The stored schedules (a test or the app's list reads them through the data folder). */
    List<Item> load() throws IOException {
        File file = file();
        if (!file.exists()) return new ArrayList<>();
        List<Item> items = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Item>>() { }.getType());
        return items != null ? items : new ArrayList<>();
    }

    private void save(List<Item> items) throws IOException {
        Files.write(file().toPath(), gson.toJson(items).getBytes(StandardCharsets.UTF_8));
    }

    private File file() {
        return new File(server.store.dir, "schedules.json");
    }
}
