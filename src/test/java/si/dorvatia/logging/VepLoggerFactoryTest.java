/*
 * Tests VepLogger. businessInfo logs an event with a converted message carrying the business
 * marker, and the caller-line converter reports the test's own line. The test also checks the
 * prefixing of MDC keys. Events are caught by a logback ListAppender attached to the logger's
 * name.
 */
package si.dorvatia.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import si.dorvatia.logging.api.MessageCode;

class VepLoggerFactoryTest {

    /**
     * A message with two {} placeholders, filled in order by the arguments given to businessInfo.
     */
    private static final MessageCode SIGNED = new MessageCode() {
        public String getCode() {
            return "SIG-1";
        }

        public String getMessage() {
            return "Document {} signed by {}";
        }
    };

    @Test
    void businessInfoLogsConvertedMessageWithMarkerAtCallersLine() {
        // The cast to logback's Logger allows attaching an appender. The ListAppender must be
        // started, or it records nothing.
        Logger target = (Logger) LoggerFactory.getLogger("vep.test");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        target.addAppender(appender);
        VepLogger log = VepLoggerFactory.getLogger("vep.test");

        // The line after this one is read from a stack trace made here. The log call must stay on
        // the very next line or the expected number is off.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        log.businessInfo(SIGNED, "doc-7", "Janez");

        // One businessInfo call yields two events: first one with no marker, then one with the
        // code put before the formatted text and the business marker.
        assertEquals(2, appender.list.size());
        ILoggingEvent marked = appender.list.get(1);
        assertEquals("SIG-1 Document doc-7 signed by Janez", marked.getFormattedMessage());
        assertNull(appender.list.get(0).getMarkerList());
        assertEquals(VepLogger.BUSINESS_MARKER, marked.getMarkerList().get(0));
        // The converter must report the test's line rather than a line inside VepLogger, so it
        // skips the logger's own frames when looking for the caller.
        assertEquals(String.valueOf(line), new VepLineOfCallerConverter().convert(marked));

        line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        log.info("plain {}", 1);
        assertEquals("plain 1", appender.list.get(2).getFormattedMessage());
        assertEquals(String.valueOf(line), new VepLineOfCallerConverter().convert(appender.list.get(2)));
    }

    @Test
    void mdcKeysArePrefixedAndOnlyTheyAreCleared() {
        VepLogger log = VepLoggerFactory.getLogger(VepLoggerFactoryTest.class);
        MDC.put("other", "kept");
        log.putMDC("user", "janez");
        // Keys get a vep_ prefix, so the value sits in the MDC under vep_user while getMDC takes
        // the bare name.
        assertEquals("vep_user", log.getMDCKey("user"));
        assertEquals("janez", MDC.get("vep_user"));
        assertEquals("janez", log.getMDC("user"));

        // clearCustomKeys removes only the prefixed keys, leaving other MDC entries. clearAll
        // empties the whole MDC for this thread.
        log.clearCustomKeys();
        assertNull(log.getMDC("user"));
        assertEquals("kept", MDC.get("other"));
        log.clearAll();
        assertNull(MDC.get("other"));
    }
}
