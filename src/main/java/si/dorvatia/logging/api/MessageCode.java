/*
 * Pairs a code string with a message string, each exposed through its own getter.
 */
package si.dorvatia.logging.api;

public interface MessageCode {

    String getCode();

    String getMessage();
}
