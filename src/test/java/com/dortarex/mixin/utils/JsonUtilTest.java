/*
 * Checks JsonUtil on a server reply envelope. Nested objects and arrays are read by writing the
 * inner value back to JSON and parsing it again, as the app's parsers do. It also checks that
 * writing leaves markup characters unescaped and that the flat reader returns every value as text.
 */
package com.dortarex.mixin.utils;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class JsonUtilTest {

    @Test
    public void serverReplyEnvelopeRoundTrip() {
        String reply = "{\"errCode\":\"0\",\"errMessage\":\"\",\"data\":{\"userID\":1024,\"nickname\":\"<Li>\",\"isVip\":1,"
                + "\"items\":[{\"id\":7,\"content\":\"a&b\"}]}}";
        // as UserBean.fromJson / IntegralDetailList.parse read it
        Map<String, Object> envelope = JsonUtil.json2Map(reply);
        assertEquals("0", envelope.get("errCode"));
        assertEquals("", envelope.get("errMessage"));
        Map<String, Object> data = JsonUtil.json2Map(JsonUtil.object2Json(envelope.get("data")));
        // Numbers come back as Double, so 1024 is unboxed as a double and then cast to long; a
        // direct cast to Long would fail.
        assertEquals(1024L, (long) (double) data.get("userID"));
        assertEquals("<Li>", data.get("nickname"));
        List<Object> items = JsonUtil.json2List(JsonUtil.object2Json(data.get("items")));
        Map<String, Object> item = JsonUtil.json2Map(JsonUtil.object2Json(items.get(0)));
        assertEquals(7, (int) (double) item.get("id"));
        assertEquals("a&b", item.get("content"));

        // written back unescaped, and read again unchanged
        String written = JsonUtil.map2Json(envelope);
        // Comparing whole maps after a write and a read shows nothing was lost or changed, the
        // empty errMessage included.
        assertEquals(envelope, JsonUtil.json2Map(written));
        // The written text must keep < > and & literal, not turn them into escape sequences.
        assertEquals(true, written.contains("\"<Li>\"") && written.contains("a&b"));

        // a flat object of text values (safe box link records); numbers read as text
        Map<String, String> note = JsonUtil.stringJson2Map("{\"title\":\"t\",\"linkUrl\":\"u\",\"size\":12}");
        assertEquals("12", note.get("size"));
    }
}
