package com.veltanix.tpn.protocol;

/**
 * TPN UDP协议中的错误号定义
 */

public interface ErrorCode {



    /**
     * 定义只发给Client的错误号
     *
     */
    public interface ForC {
    }

    /**
     * 定义只发给Server的错误号
     *
     */
    public interface ForS {

    }
}
