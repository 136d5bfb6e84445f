package com.dalsanor.webrtclib.bean;

// Stand-in for the app's call module (WebRTC media can't be had here): no media.

import java.io.Serializable;

/**
 * A participant of a call: id, display name and avatar address.
 */
public class OtherInfo implements Serializable {
    private String id;
    private String name;
    private String avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
