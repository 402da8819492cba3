package com.miredex.security.sp.stomp;

/**
 * Reads a STOMP frame received as WebSocket text.
 */
public class StompMessageParser {

    private StompMessageParser() {
    }

    /**
     * A heart-beat, a lone end of line, gives a frame with an empty command.
     */
    public static StompMessage parse(String data) {

        StompMessage message = new StompMessage();
        String text = data.replace("\r\n", "\n");
        int nul = text.indexOf('\0');
        if (nul >= 0) {

            text = text.substring(0, nul);
        }
        // End-of-line heart-beats may stand before a frame.
        int start = 0;
        while (start < text.length() && text.charAt(start) == '\n') {

            start++;
        }
        int headerEnd = text.indexOf("\n\n", start);
        String head = headerEnd < 0 ? text.substring(start) : text.substring(start, headerEnd);
        String[] lines = head.split("\n");
        message.setCommand(lines[0].trim());
        for (int i = 1; i < lines.length; i++) {

            int colon = lines[i].indexOf(':');
            if (colon > 0) {

                message.addHeader(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        message.setBody(headerEnd < 0 ? "" : text.substring(headerEnd + 2));
        return message;
    }
}
