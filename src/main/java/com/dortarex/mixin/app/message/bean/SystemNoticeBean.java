/*
 * Holds a system notice received over the long connection as a MinaResponse. parseNotice fills in
 * its title, text, id, publish time and attribute name from a JSON payload. Type, publishTime and
 * the text fields start non-null, so an unparsed bean reads as type "0" with empty strings.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.longconn.response.MinaResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemNoticeBean extends MinaResponse {
    private long sourceId;
    private long sendTime; //发送时间
    private String content;
    private String displayText ="";
    private String noticeId;
    private String type = "0";
    private String title = "";
    /**
     * A String that starts as "0", not a number, and is stored exactly as the payload's
     * publishTime text.
     */
    private String publishTime = "0";
    private String attributeName = "";


    // {"type":"11","content":{"noticeId":"xxx",
    // "title":"xxx","contentText":"xxx","publishTime":"xxx"，"attibuteName":"xxx"}}
    public void parseNotice(SystemNoticeBean bean, String noticeJson) {
        String noticeJson1 = noticeJson.replaceAll("&quot;", "\"");
        try {
            JSONObject jsonObject = new JSONObject(noticeJson1);
            String responeType = jsonObject.getString("type");
            if ("11".equals(responeType)) {
                JSONObject noticeJsonObject = jsonObject.getJSONObject("content");
                // All five keys, including the one spelled "attibuteName", are read before any
                // setter runs. So if one is missing, getString throws, the catch prints the stack
                // trace, and the bean is left wholly unchanged rather than half filled.
                String noticeId = noticeJsonObject.getString("noticeId");
                String title = noticeJsonObject.getString("title");
                String contentText = noticeJsonObject.getString("contentText");
                String publishTime = noticeJsonObject.getString("publishTime");
                String attibuteName = noticeJsonObject.getString("attibuteName");
                // contentText is stored in both content and displayText.
                bean.setContent(contentText);
                bean.setType(responeType);
                bean.setDisplayText(contentText);
                bean.setNoticeId(noticeId);
                bean.setTitle(title);
                bean.setPublishTime(publishTime);
                bean.setAttributeName(attibuteName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

}
