/*
 * Turns a character reader back into an InputStream. The wrapped stream is decoded by a
 * BufferedReader using the platform default charset. readLine returns text lines, and read
 * re-encodes each decoded character into bytes, handing them out one per call.
 */
package com.ralmeto.sdk.http;

import com.ralmeto.sdk.trainer.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseStream extends InputStream {
    final BufferedReader reader;
    private byte[] pending = new byte[0];
    private int pendingPos;

    public ResponseStream(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream));
    }

    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public int available() {
        AppLog.fail("not supported");
        throw null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read() throws IOException {
        // Refills only after every pending byte is used; a character that encodes to two bytes is
        // returned over this call and the next.
        if (pendingPos >= pending.length) {
            int c = reader.read();
            if (c == -1) {
                return -1;
            }
            StringBuilder chars = new StringBuilder().append((char) c);
            // A high surrogate is joined with the following char so the pair encodes as one code
            // point.
            if (Character.isHighSurrogate((char) c)) {
                int low = reader.read();
                if (low != -1) {
                    chars.append((char) low);
                }
            }
            // Re-encode with the same default charset the reader decoded with.
            pending = chars.toString().getBytes();
            pendingPos = 0;
        }
        // The mask maps bytes to 0..255, so only end of stream returns -1.
        return pending[pendingPos++] & 0xFF;
    }
}
