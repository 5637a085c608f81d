package com.nokia.odnp.multipart;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Static helpers for writing multipart bodies: generateBoundary makes a random 20-character token,
 * and writeBoundary frames it as a delimiter line.
 */
public final class MultipartUtils {
    private static byte BOUNDARY_CHARS[];
    private static final byte DASHES[];
    private static final byte CRLF[];

    static {
        BOUNDARY_CHARS = EncodingUtils
                .getAsciiBytes("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_");
        DASHES = EncodingUtils.getAsciiBytes("--");
        CRLF = EncodingUtils.getAsciiBytes("\r\n");
    }

    public static byte[] generateBoundary() {
        byte bytes[] = new byte[20];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = BOUNDARY_CHARS[(int) (Math.random() * (double) BOUNDARY_CHARS.length)];

        return bytes;
    }

    public static void writeBoundary(OutputStream stream, byte boundary[], boolean last)
            throws IOException {
        // Each delimiter starts with CRLF, so the line break before it belongs to the delimiter.
        // With last set, the line becomes --token--, which closes the body.
        stream.write(CRLF);
        stream.write(DASHES);
        stream.write(boundary);
        if (last)
            stream.write(DASHES);
        stream.write(CRLF);
    }

}
