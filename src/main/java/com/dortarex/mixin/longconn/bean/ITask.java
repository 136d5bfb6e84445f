/*
 * Contract for anything JsonEncoder can frame: produce the raw body bytes.
 */
package com.dortarex.mixin.longconn.bean;

public interface ITask {
    public byte[] toBytes();
}
