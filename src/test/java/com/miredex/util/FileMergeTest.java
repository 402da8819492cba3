/*
 * Checks that FileMerge.merge copies a stream while replacing every ${name} found in the map,
 * including a name repeated on one line, and leaves ${other}, which has no entry, unchanged.
 */
package com.miredex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileMergeTest {

    @Test
    void replacesEachNamedValue() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileMerge.merge(new ByteArrayInputStream("dir = ${dir}\nlib = ${lib} ${dir}\nkeep = ${other}\n".getBytes(StandardCharsets.UTF_8)), out,
                Map.of("dir", "/home/j/.pki/nssdb", "lib", "/usr/lib"));
        assertEquals("dir = /home/j/.pki/nssdb\nlib = /usr/lib /home/j/.pki/nssdb\nkeep = ${other}\n", out.toString(StandardCharsets.UTF_8));
    }
}
