/*
 * Round-trips a SEND frame through toWire and StompMessageParser.parse, then checks that a bare
 * newline parses to an empty command while a frame preceded by CRLF still yields its command.
 */
package com.miredex.security.sp.stomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StompMessageParserTest {

    @Test
    void readsBackWhatToWireWrites() {
        StompMessage sent = new StompMessage();
        sent.setCommand("SEND");
        sent.addHeader("destination", "/app/room/r1");
        sent.addHeader("content-length", "17");
        // The body holds a colon and a blank line, so the parser must take the first blank line as
        // the end of the headers and must not read body lines as headers.
        sent.setBody("{\"a\":\"b:c\n\nd\"}");
        // Wire form: the command, one name:value header per line, a blank line, the body, then a
        // NUL.
        assertEquals("SEND\ndestination:/app/room/r1\ncontent-length:17\n\n{\"a\":\"b:c\n\nd\"}\0", sent.toWire());

        StompMessage read = StompMessageParser.parse(sent.toWire());
        assertEquals("SEND", read.getCommand());
        assertEquals(sent.getHeaders(), read.getHeaders());
        assertEquals(sent.getBody(), read.getBody());
    }

    @Test
    void heartBeatGivesEmptyCommand() {
        assertEquals("", StompMessageParser.parse("\n").getCommand());
        // Both the line before the command and the header lines end in CRLF here, not LF.
        assertEquals("CONNECTED", StompMessageParser.parse("\r\nCONNECTED\r\nversion:1.1\r\n\r\n\0").getCommand());
    }
}
