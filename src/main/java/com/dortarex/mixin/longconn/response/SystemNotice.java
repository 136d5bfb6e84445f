/*
 * Converts a system notice push into the stored SystemNoticeBean.
 */
package com.dortarex.mixin.longconn.response;

import com.dortarex.mixin.app.message.bean.SystemNoticeBean;

/**
 * System notice push; the same fields as a notice in message/getMsgList.
 */
public class SystemNotice extends MinaResponse {
    private long id;            //通知ID
    private String content;     //通知内容
    private long createTime;    //发送时间

    public SystemNoticeBean dataToSystem() {
        SystemNoticeBean notice = new SystemNoticeBean();
        // The server's notice id becomes sourceId and createTime becomes the send time; other bean
        // fields are left unset.
        notice.setSourceId(id);
        notice.setContent(content);
        notice.setSendTime(createTime);
        return notice;
    }
}
