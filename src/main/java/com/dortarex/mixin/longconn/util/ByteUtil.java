package com.dortarex.mixin.longconn.util;

/**
 * 二进制数据处理工具类
 */
public class ByteUtil {
}
