/*
 * Plain data holder for a user's gesture settings: id, name, pattern, token, remark, user id, open
 * flag and random key. Three accessor pairs are aliases rather than separate fields. SupperPwd
 * reads and writes pattern, VisitPwd reads and writes token, and EncryptedKey reads and writes
 * randomKey, so writing through one name changes what the other returns.
 */
package com.dortarex.mixin.app.user.bean;

public class Gesture {

    private long id;
    private String name;
    private String pattern;
    private String token;
    private String remark;
    private long userId;
    private String openFlag;
    private String randomKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(String openFlag) {
        this.openFlag = openFlag;
    }

    /** The super gesture pattern, stored encrypted with the random key. */
    public String getSupperPwd() {
        return pattern;
    }

    public void setSupperPwd(String supperPwd) {
        // Overwrites pattern, so getPattern returns this value afterwards.
        this.pattern = supperPwd;
    }

    /** The visitor gesture pattern, stored encrypted with the random key. */
    public String getVisitPwd() {
        return token;
    }

    public void setVisitPwd(String visitPwd) {
        // Overwrites token, so getToken and getVisitPwd always return the same value.
        this.token = visitPwd;
    }

    /** The random key, stored encrypted with the user's base key. */
    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    /**
     * Returns the same field as getRandomKey; setEncryptedKey and setRandomKey overwrite each
     * other.
     */
    public String getEncryptedKey() {
        return randomKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.randomKey = encryptedKey;
    }
}
