package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.config.EnumType;

/**
 * Holds the parameters of a chat search: a user id, a nickname, a keyword and the chat type to
 * search in.
 */
public class SeachBean {
    private long userId;
    private String nickname;
    private String keyword;
    /**
     * Starts at EnumType.CHATTYPE.PERSON.code, so a search with no chat type set is treated as
     * that type.
     */
    private int chatType=EnumType.CHATTYPE.PERSON.code;

    public long getUserId() {
        return userId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * The parameter name differs, but it sets keyword, which getKeyword returns.
     */
    public void setKeyword(String seachKeyword) {
        this.keyword = seachKeyword;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
