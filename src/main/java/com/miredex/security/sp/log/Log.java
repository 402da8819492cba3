package com.miredex.security.sp.log;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client log: every line goes to SLF4J; info, warning and error lines also go to the log window
 * once one is attached.
 */
public class Log {

    private static final Logger LOGGER = LoggerFactory.getLogger("VEP.Podpis");

    private static volatile Consumer<String> window;

    private Log() {
    }

    /**
     * Attaches the log window, or detaches it with null.
     */
    public static void setWindow(Consumer<String> window) {

        Log.window = window;
    }

    public static void d(String message) {

        LOGGER.debug(message);
    }

    public static void i(String message) {

        LOGGER.info(message);
        show("INFO", message);
    }

    public static void w(String message) {

        LOGGER.warn(message);
        show("WARN", message);
    }

    public static void e(String message) {

        LOGGER.error(message);
        show("ERROR", message);
    }

    private static void show(String level, String message) {

        Consumer<String> current = window;
        if (current != null) {

            current.accept(level + " " + message);
        }
    }
}
