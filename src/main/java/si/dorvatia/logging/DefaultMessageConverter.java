package si.dorvatia.logging;

import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

import si.dorvatia.logging.api.MessageCode;
import si.dorvatia.logging.api.MessageConverter;

/**
 * Writes the code, then its message with the arguments put in for {} as SLF4J does.
 */
public class DefaultMessageConverter implements MessageConverter {

    @Override
    public String getMessage(Marker marker, MessageCode messageCode, Object... arguments) {
        return messageCode.getCode() + " " + MessageFormatter.arrayFormat(messageCode.getMessage(), arguments).getMessage();
    }
}
