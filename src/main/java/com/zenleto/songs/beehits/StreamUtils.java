/*
 * Whole-stream helpers: copy moves bytes in 8192-byte chunks until read returns -1. readText
 * buffers every byte before decoding, so a UTF-8 character split across two chunks still decodes
 * whole.
 */
package com.zenleto.songs.beehits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies and reads whole streams.
 */
final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Closes neither stream; the caller owns both.
     */
    static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The whole stream as UTF-8 text.
     */
    static String readText(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
