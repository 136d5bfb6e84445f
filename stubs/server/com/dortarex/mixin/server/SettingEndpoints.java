package com.dortarex.mixin.server;

// Stands in for the app's server: the settings endpoints (v1/feedback/index, helper/index) as
// FeedbackActivity (UserModelImpl.feedback) and SettingActivity (Urls.getHelperUrl) use them.

import com.dortarex.mixin.server.MixinServer.ApiError;
import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;
import com.dortarex.mixin.server.ServerStore.Account;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

class SettingEndpoints {
    private final MixinServer server;

    SettingEndpoints(MixinServer server) {
        this.server = server;
        server.route("/v1/feedback/index", true, this::feedback);
        server.route("/helper/index", false, this::helper);
    }

    /** Feedback (content) from the logged-in user, one line each in feedback.txt: user name, tab, text. */
    private Object feedback(Call call) throws ApiError, IOException {
        Account user = call.user();
        String line = user.username + "\t" + call.require("content").replace('\n', ' ') + "\n";
        Files.write(feedbackFile(server).toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return null;
    }

    private static File feedbackFile(MixinServer server) {
        return new File(server.store.dir, "feedback.txt");
    }

    private Object helper(Call call) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body>"
                + "<h2>Help</h2><p>This server is a local stand-in for the app's own server. Settings: "
                + "check for updates, send feedback, about, push choice, lock and logout.</p></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
