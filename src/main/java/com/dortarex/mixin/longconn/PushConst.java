/*
 * Integer codes for push types: invalid, login error, logout and message.
 */
package com.dortarex.mixin.longconn;

public class PushConst {
    public static  int typeInvalid = -1;
    public static  int typeLoginError = -13;
    public static  int typeLogout     = -14;
    public static  int typeMessage    = 0;
}
