/*
 * Adapts an SLF4J Logger so that the plain Logger calls and the MessageCode calls all go through
 * one private log method. That method hands each event to a LocationAwareLogger together with the
 * caller's class, or else to the matching level method of the wrapped logger. Plain calls pass
 * SLF4J_FQCN and MessageCode calls pass the subclass's fqcn, so a backend that prints the caller
 * skips the right frames. The MDC methods work on the current thread's SLF4J MDC and put mdcPrefix
 * in front of every key.
 */
package si.dorvatia.logging.api;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Wraps an SLF4J logger: the Logger methods pass to it, the MessageCode forms log the message the
 * converter builds, and the MDC keys of this logger carry a prefix.
 *
 * The wrapped logger may be null, as in the proxy VepLoggerFactory builds, which passes every call
 * to a cached logger and logs nothing itself.
 */
public abstract class BaseLogger implements Logger, MDCAccessor {

    /**
     * Location of the plain Logger calls, which callers make on this class's methods directly.
     */
    private static final String SLF4J_FQCN = BaseLogger.class.getName();

    /**
     * Every delegating method here dereferences it, so with a null logger only the calls a
     * subclass overrides can be used.
     */
    private final Logger logger;
    /**
     * Location of the MessageCode calls, which callers make through the subclass.
     */
    private final String fqcn;
    /**
     * Turns a MessageCode and its arguments into finished text, which is then logged with no
     * arguments, so a {} left in that text is not filled a second time.
     */
    private final MessageConverter messageConverter;
    /**
     * Shared by put, remove, get and clearCustomKeys, so all of them see the same prefixed keys.
     */
    private final String mdcPrefix;

    /**
     * The arguments are stored as given, with no null checks.
     */
    protected BaseLogger(Logger logger, String fqcn, MessageConverter messageConverter, String mdcPrefix) {
        this.logger = logger;
        this.fqcn = fqcn;
        this.messageConverter = messageConverter;
        this.mdcPrefix = mdcPrefix;
    }

    @Override
    public String getName() {
        // Delegates directly; like the is...Enabled methods, it does not go through log.
        return logger.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return logger.isTraceEnabled(marker);
    }

    @Override
    public void trace(String msg) {
        // Plain calls check no level here; filtering is left to the wrapped logger.
        log(null, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void trace(String format, Object arg) {
        // The single argument is wrapped in an array so that every form reaches log through the
        // same arguments parameter.
        log(null, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(null, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void trace(String format, Object... arguments) {
        // The varargs array is passed on as it is; if its last element is a Throwable, whether
        // that is logged as the exception is up to the backend.
        log(null, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // The throwable goes in its own slot and the arguments are null, so msg is not treated as
        // a format.
        log(null, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, msg, null, t);
    }

    @Override
    public void trace(Marker marker, String msg) {
        log(marker, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        log(marker, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        log(marker, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void trace(Marker marker, String format, Object... arguments) {
        log(marker, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        log(marker, LocationAwareLogger.TRACE_INT, SLF4J_FQCN, msg, null, t);
    }

    public void trace(Marker marker, MessageCode messageCode, Throwable t, Object... arguments) {
        // The level is checked before the converter runs, so a disabled level never builds the
        // message; the check also takes the marker, so marker-based filtering applies.
        if (logger.isTraceEnabled(marker)) {
            // fqcn is passed rather than SLF4J_FQCN, so the logged location is the code that
            // called the subclass, not a frame inside this class.
            log(marker, LocationAwareLogger.TRACE_INT, fqcn, messageConverter.getMessage(marker, messageCode, arguments), null, t);
        }
    }

    public void trace(Marker marker, MessageCode messageCode, Object... arguments) {
        // A Throwable placed among the arguments reaches only the converter; it is not logged as
        // the exception, because t is null here.
        trace(marker, messageCode, null, arguments);
    }
    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return logger.isDebugEnabled(marker);
    }

    @Override
    public void debug(String msg) {
        // Same routing as the trace forms, at DEBUG_INT.
        log(null, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void debug(String format, Object arg) {
        log(null, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(null, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(null, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(null, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, msg, null, t);
    }

    @Override
    public void debug(Marker marker, String msg) {
        log(marker, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        log(marker, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        log(marker, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        log(marker, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        log(marker, LocationAwareLogger.DEBUG_INT, SLF4J_FQCN, msg, null, t);
    }

    public void debug(Marker marker, MessageCode messageCode, Throwable t, Object... arguments) {
        // As with trace, the converter runs only when debug is enabled for this marker.
        if (logger.isDebugEnabled(marker)) {
            log(marker, LocationAwareLogger.DEBUG_INT, fqcn, messageConverter.getMessage(marker, messageCode, arguments), null, t);
        }
    }

    public void debug(Marker marker, MessageCode messageCode, Object... arguments) {
        // If a Throwable is the third argument, Java picks the form above, which logs it as the
        // exception; here every argument goes to the converter.
        debug(marker, messageCode, null, arguments);
    }
    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return logger.isInfoEnabled(marker);
    }

    @Override
    public void info(String msg) {
        // Same routing as the trace forms, at INFO_INT.
        log(null, LocationAwareLogger.INFO_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void info(String format, Object arg) {
        log(null, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(null, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void info(String format, Object... arguments) {
        log(null, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(null, LocationAwareLogger.INFO_INT, SLF4J_FQCN, msg, null, t);
    }

    @Override
    public void info(Marker marker, String msg) {
        log(marker, LocationAwareLogger.INFO_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        log(marker, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        log(marker, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {
        log(marker, LocationAwareLogger.INFO_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        log(marker, LocationAwareLogger.INFO_INT, SLF4J_FQCN, msg, null, t);
    }

    public void info(Marker marker, MessageCode messageCode, Throwable t, Object... arguments) {
        // Level check first, then conversion, then log with the subclass's fqcn, as in the trace
        // form.
        if (logger.isInfoEnabled(marker)) {
            log(marker, LocationAwareLogger.INFO_INT, fqcn, messageConverter.getMessage(marker, messageCode, arguments), null, t);
        }
    }

    public void info(Marker marker, MessageCode messageCode, Object... arguments) {
        info(marker, messageCode, null, arguments);
    }
    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return logger.isWarnEnabled(marker);
    }

    @Override
    public void warn(String msg) {
        // Same routing as the trace forms, at WARN_INT.
        log(null, LocationAwareLogger.WARN_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void warn(String format, Object arg) {
        log(null, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(null, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(null, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(null, LocationAwareLogger.WARN_INT, SLF4J_FQCN, msg, null, t);
    }

    @Override
    public void warn(Marker marker, String msg) {
        log(marker, LocationAwareLogger.WARN_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        log(marker, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        log(marker, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        log(marker, LocationAwareLogger.WARN_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        log(marker, LocationAwareLogger.WARN_INT, SLF4J_FQCN, msg, null, t);
    }

    public void warn(Marker marker, MessageCode messageCode, Throwable t, Object... arguments) {
        // The converter runs only when warn is enabled for this marker.
        if (logger.isWarnEnabled(marker)) {
            log(marker, LocationAwareLogger.WARN_INT, fqcn, messageConverter.getMessage(marker, messageCode, arguments), null, t);
        }
    }

    public void warn(Marker marker, MessageCode messageCode, Object... arguments) {
        warn(marker, messageCode, null, arguments);
    }
    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return logger.isErrorEnabled(marker);
    }

    @Override
    public void error(String msg) {
        // Same routing as the trace forms, at ERROR_INT.
        log(null, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void error(String format, Object arg) {
        log(null, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(null, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void error(String format, Object... arguments) {
        log(null, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(null, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, msg, null, t);
    }

    @Override
    public void error(Marker marker, String msg) {
        log(marker, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, msg, null, null);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        log(marker, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, new Object[]{arg}, null);
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        log(marker, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, new Object[]{arg1, arg2}, null);
    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {
        log(marker, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, format, arguments, null);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        log(marker, LocationAwareLogger.ERROR_INT, SLF4J_FQCN, msg, null, t);
    }

    public void error(Marker marker, MessageCode messageCode, Throwable t, Object... arguments) {
        // The converter runs only when error is enabled for this marker.
        if (logger.isErrorEnabled(marker)) {
            log(marker, LocationAwareLogger.ERROR_INT, fqcn, messageConverter.getMessage(marker, messageCode, arguments), null, t);
        }
    }

    public void error(Marker marker, MessageCode messageCode, Object... arguments) {
        // The throwable is null, so nothing is logged as an exception on this path.
        error(marker, messageCode, null, arguments);
    }

    /**
     * A LocationAwareLogger is told where the call came from, so the caller's line is logged.
     */
    private void log(Marker marker, int level, String callerFqcn, String message, Object[] arguments, Throwable t) {
        if (logger instanceof LocationAwareLogger) {
            ((LocationAwareLogger) logger).log(marker, callerFqcn, level, message, arguments, t);
            return;
        }
        // Other loggers have no throwable parameter in their varargs forms, so t is added as the
        // last argument, where SLF4J's varargs forms take it as the exception; for example,
        // arguments [a] and t give [a, t].
        Object[] all = arguments == null ? new Object[0] : arguments;
        if (t != null) {
            // The arguments are copied rather than written in place, so the caller's varargs array
            // is left unchanged.
            all = java.util.Arrays.copyOf(all, all.length + 1);
            all[all.length - 1] = t;
        }
        // The level constants are ints, so they serve as switch labels; any value other than the
        // four named ones is logged as an error.
        switch (level) {
            case LocationAwareLogger.TRACE_INT:
                // all is an Object[], so it is passed as the varargs array and the
                // marker-and-varargs overload is chosen.
                logger.trace(marker, message, all);
                break;
            case LocationAwareLogger.DEBUG_INT:
                logger.debug(marker, message, all);
                break;
            case LocationAwareLogger.INFO_INT:
                logger.info(marker, message, all);
                break;
            case LocationAwareLogger.WARN_INT:
                logger.warn(marker, message, all);
                break;
            default:
                logger.error(marker, message, all);
        }
    }

    @Override
    public void putMDC(String mdcKey, String value) {
        // The MDC belongs to the current thread, so only events logged from this thread carry the
        // key.
        MDC.put(getMDCKey(mdcKey), value);
    }

    @Override
    public void removeMDC(String mdcKey) {
        MDC.remove(getMDCKey(mdcKey));
    }

    @Override
    public String getMDC(String mdcKey) {
        // Gives null when the prefixed key is not set on this thread.
        return MDC.get(getMDCKey(mdcKey));
    }

    @Override
    public String getMDCKey(String mdcKey) {
        // Example: prefix "app." and key "user" give "app.user".
        return mdcPrefix + mdcKey;
    }

    /**
     * Removes the prefixed keys only; other keys in the MDC stay.
     */
    @Override
    public void clearCustomKeys() {
        // Works on a copy, so keys can be removed from the MDC while the copy is streamed; a null
        // result means there is nothing to clear.
        Map<String, String> context = MDC.getCopyOfContextMap();
        if (context != null) {
            // Any key that starts with the prefix is removed, including keys set by other code
            // that happen to share it; with an empty prefix, every key matches.
            context.keySet().stream().filter(key -> key.startsWith(mdcPrefix)).forEach(MDC::remove);
        }
    }

    @Override
    public void clearAll() {
        // Unlike clearCustomKeys, this also removes keys that other code set on this thread
        // without the prefix.
        MDC.clear();
    }
}
