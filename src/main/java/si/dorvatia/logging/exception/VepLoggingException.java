/*
 * Unchecked exception, so callers need not declare it, that carries a message and its underlying
 * cause.
 */
package si.dorvatia.logging.exception;

public class VepLoggingException extends RuntimeException {

    public VepLoggingException(String message, Throwable cause) {
        super(message, cause);
    }
}
