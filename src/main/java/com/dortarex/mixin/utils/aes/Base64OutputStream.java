/*
 * Encodes bytes written to it as Base64 characters on a wrapped stream. write packs bytes into a
 * 24-bit accumulator and calls flushBlock after every third byte. flushBlock turns whatever is
 * buffered into four characters, padding short groups, and starts a new line with CRLF when
 * lineLength is positive.
 */
package com.dortarex.mixin.utils.aes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link java.io.OutputStream} that encodes the bytes using the Base64
 * encoding algorithm.
 */
public class Base64OutputStream extends OutputStream {

        private OutputStream out = null;

        private int buffer = 0;
        private int bufferCount = 0;

        private int linePos = 0;
        private int lineLength = 0;

        public Base64OutputStream(OutputStream out, int lineLength) {
                this.out = out;
                this.lineLength = lineLength;
        }

        @Override
        public void write(int b) throws IOException {
                b = b & 0xFF;
                // The first byte lands in bits 16-23, the second in bits 8-15 and the third in
                // bits 0-7.
                this.buffer = this.buffer | (b << (16 - this.bufferCount * 8));
                this.bufferCount++;
                if (this.bufferCount == 3) {
                        this.flushBlock();
                }
        }

        @Override
        public void close() throws IOException {
                this.flushBlock();
                this.out.close();
        }

        protected void flushBlock() throws IOException {
                if (this.bufferCount > 0) {
                        // The break is written before a block, once linePos equals lineLength
                        // exactly; with 76, a CRLF follows every 19 groups.
                        if (this.lineLength > 0 && this.linePos == this.lineLength) {
                                out.write("\r\n".getBytes());
                                this.linePos = 0;
                        }
                        // Each shift pair isolates one 6-bit slice of the 24 bits: 0x4D616E yields
                        // 19, 22, 5 and 46, that is "TWFu".
                        final char c1 = Shared.alphabet.charAt(buffer << 8 >>> 26);
                        final char c2 = Shared.alphabet.charAt(buffer << 14 >>> 26);
                        // One buffered byte gives two pad characters, and two buffered bytes give
                        // one.
                        final char c3 = this.bufferCount < 2 ? Shared.padChar : Shared.alphabet.charAt(buffer << 20 >>> 26);
                        final char c4 = this.bufferCount < 3 ? Shared.padChar : Shared.alphabet.charAt(buffer << 26 >>> 26);

                        out.write(c1);
                        out.write(c2);
                        out.write(c3);
                        out.write(c4);

                        this.linePos = this.linePos + 4;
                        this.bufferCount = 0;
                        buffer = 0;
                }
        }
}
