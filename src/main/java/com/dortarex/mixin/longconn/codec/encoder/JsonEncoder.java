/*
 * Frames each outgoing ITask as a 4-byte length that counts itself, followed by the task's toBytes
 * body, matching what JsonDecoder expects.
 */
package com.dortarex.mixin.longconn.codec.encoder;

import com.dortarex.mixin.longconn.bean.ITask;
import com.dortarex.mixin.utils.LogUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class JsonEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out){
		if(message==null){
			LogUtil.logError("dds_mina","encode:AppSocketMessage is null");
		}else{
			// Starts at 100 bytes and auto-expands, so a body of any size fits.
			IoBuffer ioBuffer = IoBuffer.allocate(100);
			ioBuffer.setAutoExpand(true);
			ioBuffer.setAutoShrink(true);
			byte[] bodyBytes = serialize(message);
			ioBuffer.putInt(bodyBytes.length+4);//把业务数据的长度加上该4个字节放在缓冲区最前面
			ioBuffer.put(bodyBytes);
			// Sets the limit to the written length and rewinds, so exactly the header plus the
			// body is sent.
			ioBuffer.flip();
			out.write(ioBuffer); //写到输出流
		}

	}

	private byte[] serialize(Object msg) {
		// A message that does not implement ITask fails here with a ClassCastException.
		ITask t = (ITask) msg;
		return t.toBytes();
	}
}
