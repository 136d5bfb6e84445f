/*
 * Splits the incoming byte stream into frames, each a 4-byte big-endian length that counts itself
 * followed by UTF-8 text, and passes every non-empty text on as a String.
 */
package com.dortarex.mixin.longconn.codec.decoder;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class JsonDecoder extends CumulativeProtocolDecoder {

    /**
     * 解码一个带4字节长度包头的UTF-8字符串数据包。
     *
     * @param session
     * @param in
     * @param out
     * @return
     * @throws UnsupportedEncodingException
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws UnsupportedEncodingException {

        // 不足4个字节的包头时，等待更多数据
        if (in.remaining() < 4)
            return false;

        if (in.remaining() > 1){
            in.mark(); //标记mark位
            // For example, header 0x0000000E gives totalLen 14, so 10 payload bytes are expected.
            int totalLen = in.getInt();
            if (totalLen < 4) { // 包头长度至少包含自身的4个字节，否则数据不合法，丢弃并关闭连接
                // Skips everything buffered before closing, so those bytes are not decoded again.
                in.position(in.limit());
                session.closeNow();
                return false;
            }
            int packLen = totalLen - 4;//由于加了4个字节的包头长度因此再减去这四个字节长度
            if (packLen > in.remaining()) {  // 如果整个数据包的长度大于缓冲区的长度，则接收不完，等待下一次接收
                // Rewinds to the header so a later call rereads it once more bytes arrive;
                // CumulativeProtocolDecoder keeps the unconsumed bytes.
                in.reset(); // 读取reset mark 的位子，继续等待接收完整的一个数据包
                return false;
            }
            byte[] packData = new byte[packLen];
            in.get(packData, 0, packLen);
            String s = new String(packData, "UTF-8");

            // 这时候你就可以把这个业务包传到下一级的处理中去了
            if(s.length()>0){
                // A frame whose length is exactly 4 is consumed without emitting anything.
                out.write(s);
            }

            // 如果还有剩余字节数，返回true在走一次decode
            if (in.remaining() > 0) {// 如果缓冲区还有数据，可能继续粘包，因此再次调用doDecode
                return true;
            }
            // Returning true makes CumulativeProtocolDecoder call doDecode again while bytes
            // remain, so several frames in one read are all split out.
            return true; // 表示当前的数据包已经处理完成
        }
    return false;
    }

}
