package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.base.bean.BaseBean;

/**
 * Carries a reply's content, type and author on top of BaseBean. It offers only setters, so the
 * values are written here and not read back.
 */
public class ReplyBean extends BaseBean {
    private String content;
    private int type;
    private String author;

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
