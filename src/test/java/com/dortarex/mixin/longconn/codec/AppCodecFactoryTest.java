/*
 * Checks AppCodecFactory's decoder and encoder against frames built by hand in frame(). The
 * decoder has to join a frame that arrives over several reads and split two frames that arrive in
 * one read. The encoder has to put a length in front of its JSON that also counts the 4 prefix
 * bytes. Both tests share one ProtocolCodecSession, whose decoder and encoder output queues
 * collect what the codec writes, so each test reads its results by polling those queues in order.
 */
package com.dortarex.mixin.longconn.codec;

import com.dortarex.mixin.longconn.bean.PersonMsgRead;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The long connection's frames: a 4-byte big-endian total length, then UTF-8 JSON. */
public class AppCodecFactoryTest {

    private final ProtocolCodecSession session = new ProtocolCodecSession();
    private final AppCodecFactory codec = new AppCodecFactory();

    {
        // a stream, as TCP is: a read may hold part of a frame or several
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
    }

    /**
     * Builds a frame by hand. The int written first counts the four length bytes plus the UTF-8
     * body, so a 20-byte body gets length 24. flip() moves the position back to the start so the
     * bytes just written can be copied out.
     */
    private static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        IoBuffer buffer = IoBuffer.allocate(body.length + 4);
        buffer.putInt(body.length + 4).put(body).flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Hands the decoder only bytes[from, to) as one read, the way a TCP read can end anywhere, so
     * the decoder has to keep partial data from one call to the next.
     */
    private void feed(ProtocolDecoder decoder, byte[] bytes, int from, int to) throws Exception {
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(bytes, from, to)), session.getDecoderOutput());
    }

    @Test
    public void aFrameSplitAcrossReadsComesOutWholeAndTwoFramesInOneReadComeOutApart() throws Exception {
        ProtocolDecoder decoder = codec.getDecoder(session);
        byte[] push = frame("{\"action\":\"person_message\",\"data\":{\"content\":\"Grüße\"}}");
        // Two bytes leave even the length incomplete, and bytes up to 11 still end inside the
        // body, so nothing may be output yet. ü and ß take two UTF-8 bytes each, so the length has
        // to be counted in bytes, not characters.
        feed(decoder, push, 0, 2);
        feed(decoder, push, 2, 11);
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        feed(decoder, push, 11, push.length);
        assertEquals("{\"action\":\"person_message\",\"data\":{\"content\":\"Grüße\"}}", session.getDecoderOutputQueue().poll());

        byte[] first = frame("{\"action\":\"long_link_bind\"}");
        byte[] second = frame("{\"action\":\"logout\"}");
        // Joins the two frames into one array, so a single read carries both and the decoder has
        // to emit them one after the other, in order.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        feed(decoder, both, 0, both.length);
        assertEquals("{\"action\":\"long_link_bind\"}", session.getDecoderOutputQueue().poll());
        assertEquals("{\"action\":\"logout\"}", session.getDecoderOutputQueue().poll());
    }

    @Test
    public void aFrameTheAppSendsCarriesItsOwnLength() throws Exception {
        ProtocolEncoder encoder = codec.getEncoder(session);
        encoder.encode(session, new PersonMsgRead("m1,m2"), session.getEncoderOutput());
        IoBuffer out = (IoBuffer) session.getEncoderOutputQueue().poll();
        // Reading the int prefix leaves the position at the body, so remaining() is the body
        // length, and the prefix must equal that plus four.
        int length = out.getInt();
        byte[] body = new byte[out.remaining()];
        out.get(body);
        assertEquals(body.length + 4, length);
        assertEquals("{\"type\":\"msg_read\",\"msgList\":\"m1,m2\"}", new String(body, StandardCharsets.UTF_8));
    }
}
