package com.miredex.security.sp.stomp;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * One STOMP frame: command, headers in the order they were added, and body.
 */
@Data
public class StompMessage {

    private String command;

    private final Map<String, String> headers = new LinkedHashMap<>();

    private String body;

    public void addHeader(String name, String value) {

        headers.put(name, value);
    }

    public String getHeader(String name) {

        return headers.get(name);
    }

    /**
     * The STOMP 1.1 frame: command line, header lines, a blank line, the body and a NUL.
     */
    public String toWire() {

        return frame() + "\0";
    }

    @Override
    public String toString() {

        return frame();
    }

    private String frame() {

        StringBuilder sb = new StringBuilder(command).append('\n');
        headers.forEach((name, value) -> sb.append(name).append(':').append(value).append('\n'));
        sb.append('\n');
        if (body != null) {

            sb.append(body);
        }
        return sb.toString();
    }
}
