/*
 * SLF4J logger that adds message-code helpers tagged with DEBUG, BUSINESS or SECURITY markers, and
 * exposes the thread's MDC context. Each business and security method goes through one marker
 * helper. That helper logs the message twice: once without a marker, then once with it. The debug,
 * info and trace variants take no throwable. The warn and error variants have overloads that pass
 * null as the throwable. The logging itself happens in BaseLogger, which receives the delegate
 * logger, a message converter and the "vep_" prefix from the constructor.
 */
package si.dorvatia.logging;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import si.dorvatia.logging.api.BaseLogger;
import si.dorvatia.logging.api.MDCAccessor;
import si.dorvatia.logging.api.MessageCode;
import si.dorvatia.logging.api.MessageConverter;

public class VepLogger extends BaseLogger implements Logger, MDCAccessor {

    public static final String MDC_PROPERTY_PREFIX = "vep_";
    public static final Marker DEBUG_MARKER = MarkerFactory.getMarker("DEBUG");
    public static final Marker BUSINESS_MARKER = MarkerFactory.getMarker("BUSINESS");
    public static final Marker SECURITY_MARKER = MarkerFactory.getMarker("SECURITY");

    public VepLogger(Logger logger, MessageConverter messageConverter) {
        super(logger, VepLogger.class.getName(), messageConverter, MDC_PROPERTY_PREFIX);
    }

    public VepLogger(Logger logger) {
        // Uses DefaultMessageConverter when no converter is given.
        this(logger, new DefaultMessageConverter());
    }

    public void debugTrace(MessageCode key, Object... args) {
        markerTrace(DEBUG_MARKER, key, args);
    }

    public void businessTrace(MessageCode key, Object... args) {
        markerTrace(BUSINESS_MARKER, key, args);
    }

    public void businessDebug(MessageCode key, Object... args) {
        markerDebug(BUSINESS_MARKER, key, args);
    }

    public void businessInfo(MessageCode key, Object... args) {
        markerInfo(BUSINESS_MARKER, key, args);
    }

    public void businessWarn(MessageCode key, Object... args) {
        // Passing null makes the call resolve to the overload that takes a Throwable, which then
        // logs with no exception.
        businessWarn(key, null, args);
    }

    public void businessWarn(MessageCode key, Throwable t, Object... args) {
        markerWarn(BUSINESS_MARKER, key, t, args);
    }

    public void businessError(MessageCode key, Object... args) {
        businessError(key, null, args);
    }

    public void businessError(MessageCode key, Throwable t, Object... args) {
        markerError(BUSINESS_MARKER, key, t, args);
    }

    public void securityTrace(MessageCode key, Object... args) {
        markerTrace(SECURITY_MARKER, key, args);
    }

    public void securityDebug(MessageCode key, Object... args) {
        markerDebug(SECURITY_MARKER, key, args);
    }

    public void securityInfo(MessageCode key, Object... args) {
        markerInfo(SECURITY_MARKER, key, args);
    }

    public void securityWarn(MessageCode key, Object... args) {
        securityWarn(key, null, args);
    }

    public void securityWarn(MessageCode key, Throwable t, Object... args) {
        markerWarn(SECURITY_MARKER, key, t, args);
    }

    public void securityError(MessageCode key, Object... args) {
        securityError(key, null, args);
    }

    public void securityError(MessageCode key, Throwable t, Object... args) {
        markerError(SECURITY_MARKER, key, t, args);
    }

    /**
     * The first call carries no marker, and the second repeats the message with the marker. Any
     * filter or appender keyed on the marker therefore sees only the second call.
     */
    protected void markerTrace(Marker marker, MessageCode key, Object... args) {
        trace(null, key, null, args);
        trace(marker, key, args);
    }

    protected void markerDebug(Marker marker, MessageCode key, Object... args) {
        debug(null, key, null, args);
        debug(marker, key, args);
    }

    protected void markerInfo(Marker marker, MessageCode key, Object... args) {
        info(null, key, null, args);
        info(marker, key, args);
    }

    protected void markerWarn(Marker marker, MessageCode key, Throwable t, Object... args) {
        // The throwable goes only to the unmarked call, so the marked copy is logged without the
        // stack trace.
        warn(null, key, t, args);
        warn(marker, key, args);
    }

    protected void markerError(Marker marker, MessageCode key, Throwable t, Object... args) {
        error(null, key, t, args);
        error(marker, key, args);
    }

    /**
     * SLF4J MDC is per thread. Together with setContextMap, this lets a caller copy the context
     * onto another thread.
     */
    public Map<String, String> getCopyOfContextMap() {
        return MDC.getCopyOfContextMap();
    }

    public void setContextMap(Map<String, String> newContextMap) {
        MDC.setContextMap(newContextMap);
    }
}
