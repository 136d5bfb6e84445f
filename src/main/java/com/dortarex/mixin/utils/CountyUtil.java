/*
 * Compares a country code with "CN" exactly, so "cn" or null gives false.
 */
package com.dortarex.mixin.utils;

public class CountyUtil {

    /**
     * CN 是否是中国的国家代码
     */
    public static boolean isChina(String country) {
        return "CN".equals(country);
    }

}
