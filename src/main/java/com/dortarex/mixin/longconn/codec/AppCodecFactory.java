/*
 * Supplies Mina's codec filter with the length-prefixed JSON encoder and decoder. Each call
 * returns a new instance and ignores the session argument.
 */
package com.dortarex.mixin.longconn.codec;

import com.dortarex.mixin.longconn.codec.decoder.JsonDecoder;
import com.dortarex.mixin.longconn.codec.encoder.JsonEncoder;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class AppCodecFactory implements ProtocolCodecFactory{

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return new JsonEncoder();
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return new JsonDecoder();
	}

}
