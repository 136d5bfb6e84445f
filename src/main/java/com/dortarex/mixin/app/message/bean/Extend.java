package com.dortarex.mixin.app.message.bean;

/**
 * 功能扩展项：标题和图标。The icon drawable id also identifies the action.
 */
public class Extend {
    private String title;
    private int icon;

    public Extend(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
