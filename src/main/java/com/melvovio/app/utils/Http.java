package com.melvovio.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading the platform's answers.
 */
public class Http {

    /**
     * All bytes of in (none when in is null), which is then closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            // Closes in even when a read throws; the exception still propagates.
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
                // so this test ends the loop just at the end.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toByteArray();
    }
}
