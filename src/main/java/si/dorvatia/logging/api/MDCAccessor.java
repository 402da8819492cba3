/*
 * Declares keyed put, get and remove operations on MDC values, plus separate methods for clearing
 * custom keys or everything.
 */
package si.dorvatia.logging.api;

public interface MDCAccessor {

    void putMDC(String mdcKey, String value);

    void removeMDC(String mdcKey);

    String getMDC(String mdcKey);

    String getMDCKey(String mdcKey);

    void clearCustomKeys();

    void clearAll();
}
