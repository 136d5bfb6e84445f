package com.dortarex.mixin.server;

// Stands in for the server behind the Links tab (TaianFragment; its host is the stored setting
// taian_host): the five pages police/unitregist/{index,people,reason,work,lore}, plain, on the
// one-way base. The people page calls the app's bridge (JsHelper, which WebViewActivity registers
// for these pages) to show the user's id and to read an ID card.

import com.dortarex.mixin.server.MixinServer.Raw;

import java.nio.charset.StandardCharsets;

class PageEndpoints {

    PageEndpoints(MixinServer server) {
        page(server, "index", "Units", "<p>Registered units: none yet.</p>");
        page(server, "people", "People", "<p>Signed in as user <span id=\"uid\"></span>.</p>"
                + "<button onclick=\"JsHelper.getIDCardInfo()\">Read an ID card</button>"
                + "<script>document.getElementById('uid').textContent = JsHelper.getUserID();</script>");
        page(server, "reason", "Leads", "<p>Open leads: none.</p>");
        page(server, "work", "Key work", "<p>No key work is planned.</p>");
        page(server, "lore", "Knowledge base", "<p>Articles: how to register a unit; how to register people.</p>");
    }

    private static void page(MixinServer server, String name, String title, String body) {
        byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h2>" + title + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        server.route("/police/unitregist/" + name, false, call -> new Raw("text/html; charset=utf-8", page));
    }
}
