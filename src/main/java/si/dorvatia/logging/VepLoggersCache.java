package si.dorvatia.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * VepLoggers are constructed based on a {@link org.slf4j.Logger} obtained from an underlying SLF4J
 * implementation (e.g. Logback). {@link LoggerFactory#getLogger(String)} retrieves the logger
 * instance for the given name from an underlying implementation of
 * {@link org.slf4j.ILoggerFactory} (e.g. Logback).
 *
 * The purpose of this class is to cache the VepLoggers by name, so that the SLF4J logger
 * is not fetched and a new VepLogger is not built for every log statement.
 */
public class VepLoggersCache {

    private static final Map<String, VepLogger> cache = new ConcurrentHashMap<>();

    public static VepLogger getLogger(String name) {
        // ConcurrentHashMap rejects a null name with an exception. The get-then-put is not atomic:
        // racing threads may each build a logger for a new name, the later put replaces the
        // earlier, and both wrap the same-named SLF4J logger.
        VepLogger logger = cache.get(name);
        if (logger == null) {
            logger = new VepLogger(LoggerFactory.getLogger(name));
            cache.put(name, logger);
        }
        return logger;
    }
}
