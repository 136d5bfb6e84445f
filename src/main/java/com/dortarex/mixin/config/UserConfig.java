package com.dortarex.mixin.config;

public class UserConfig {

    public static int maxPasswordLength = 16;

    public static int minPasswordLength = 6;

    public static int maxNameLength = 16;

    public static int minNameLength = 6;

    public static int maxNicknameLength = 12;

    public static int maxSignatureLength = 12;

    public static int maxRemarkLength = 20;

    public static int maxTagCount = 10;

    /**
     * Limit for a generated group name, in the units of StringUtils.getLength.
     */
    public static int GROUP_NAME_MAX_LENGTH = 40;

    /**
     * Sizes are in bytes: 5 * 1024 * 1024 = 5242880, and the cloud limit is 52428800.
     */
    public static long maxFileSizeBytes = 5 * 1024 * 1024; // 5M

    public static long maxCloudFileSizeBytes =  50 * 1024 * 1024; // 50M

}
