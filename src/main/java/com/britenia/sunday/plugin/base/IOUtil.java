/*
 * Stream helpers: reading a whole stream into a string and closing several resources quietly.
 */
package com.britenia.sunday.plugin.base;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtil {

    /**
     * Reads the stream to its end as UTF-8; a null stream gives "".
     */
    public static String toString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoded only after all bytes are in, so a character split across two reads still decodes
        // whole; the stream is left open.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Closes each non-null closeable, ignoring failures.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                // Any exception from close is swallowed, so one failure does not stop the rest
                // from closing.
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
