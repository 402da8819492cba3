package com.miredex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Fills a text template: each ${name} is replaced by its value.
 */
public class FileMerge {

    private FileMerge() {
    }

    /**
     * Reads the whole template, writes the merged text, and closes both streams. Names without a
     * value are left as they are.
     */
    public static void merge(InputStream template, OutputStream out, Map<String, String> values) throws IOException {
        try (InputStream in = template; OutputStream os = out) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                text = text.replace("${" + entry.getKey() + "}", entry.getValue());
            }
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
