/*
 * Guesses a file's text encoding with the Mozilla chardet nsDetector. The whole file is read in
 * 1024-byte chunks: pure-ASCII content gives "ASCII"; otherwise the observer's notified charset or
 * the detector's first probable charset is returned, and null when neither exists.
 */
package com.dortarex.mixin.app.user.activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class Filecharset {
    private boolean charsetFound = false;
    private String charset = null;

    public String detectCharset(String fileName) throws IOException {
        File file = new File(fileName);
        nsDetector det = new nsDetector();
        String thischarset = detectCharsetFromFile(file, det);

        return thischarset;
    }

    private String detectCharsetFromFile(File file, nsDetector det) throws IOException {


        // The detector calls Notify when it settles on a charset, recording it in the instance
        // fields.
        det.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                charsetFound = true;
                Filecharset.this.charset = charset;
            }
        });

        BufferedInputStream imp = new BufferedInputStream(new FileInputStream(file));

        byte[] buffer = new byte[1024];
        int len;
        boolean isAscii = true;
        boolean done = false;

        try {
        // Reading always continues to the end of the file. Once a chunk is non-ASCII, isAscii
        // stays false and later chunks only go to DoIt until it reports done.
        while ((len = imp.read(buffer, 0, buffer.length)) != -1) {
            // Check if the stream is only ascii.
            if (isAscii)
                isAscii = det.isAscii(buffer, len);

            // DoIt if non-ascii and not done yet.
            if (!isAscii && !done)
                done = det.DoIt(buffer, len, false);
        }
        } finally {
            imp.close();
        }
        // Ending the data lets the detector finish, which may still fire Notify.
        det.DataEnd();

        // An all-ASCII file reports "ASCII" regardless of any notification.
        if (isAscii) {
            charset = "ASCII";
            charsetFound = true;
        }

        if (!charsetFound) {

            // Fallback when no charset was notified: the first probable charset is taken.
            String prob[] = det.getProbableCharsets();
            if (prob.length > 0) {
                //prob contains list of possible charsets
                charset = prob[0];

            } else {
                //no probable charset, so return null.
                return null;
            }
        }


        return charset;

    }

}
