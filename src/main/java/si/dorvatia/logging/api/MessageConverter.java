/*
 * Builds one message string from an SLF4J marker, a message code and variable arguments.
 */
package si.dorvatia.logging.api;

import org.slf4j.Marker;

public interface MessageConverter {

    String getMessage(Marker marker, MessageCode messageCode, Object... arguments);
}
