/*
 * Decodes a whole input stream as UTF-8 into one String, reading up to 4096 chars at a time and
 * closing the reader even when a read throws.
 */
package com.dalrotra.instagram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads an HTTP response body into a string.
 */
public class StreamUtils {

    public static String streamToString(InputStream is) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                // Appends only the chars this read filled, which may be fewer than 4096.
                builder.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }
}
