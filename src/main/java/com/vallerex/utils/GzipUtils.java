/*
 * Gzip-compresses a string's UTF-8 bytes and wraps the result as Base64 text, and reverses that;
 * null or empty input is returned unchanged in both directions.
 */
package com.vallerex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compress(String string) throws IOException {
        if (string == null || string.length() == 0) {
            return string;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(string.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; reading the buffer before this would give
        // incomplete data.
        gzip.close();
        return Base64Helper.encodeToString(out.toByteArray(), false);
    }

    public static String uncompress(String str) throws UnsupportedEncodingException {
        if (str == null || str.length() == 0) {
            return str;
        }
        byte[] compressed = Base64Helper.decode(str);
        GZIPInputStream ginzip = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads decompressed data in 512-byte chunks until read returns -1; any error is printed
        // and whatever was decompressed so far is returned, possibly an empty string.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(compressed);
            ginzip = new GZIPInputStream(in, 512);
            byte[] buffer = new byte[512];
            int offset = -1;
            while ((offset = ginzip.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, offset);
            }

            ginzip.close();
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toString("UTF-8");
    }
}
