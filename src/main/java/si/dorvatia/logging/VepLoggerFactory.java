/*
 * Hands out VepLogger instances that are javassist proxies. Each call on a proxy looks up the real
 * VepLogger for the same name in VepLoggersCache and invokes the same method on it. Because the
 * lookup happens at call time, a proxy can be created before logging is configured.
 * VepLineOfCallerConverter relies on this factory's frames in the call stack to find the caller's
 * line.
 */
package si.dorvatia.logging;

import java.lang.reflect.InvocationTargetException;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.slf4j.Logger;

import si.dorvatia.logging.exception.VepLoggingException;

/**
 * A VepLoggerFactory is used to obtain VepLogger instances, typically by
 * supplying the class of the caller as parameter.
 */
public class VepLoggerFactory {

    private VepLoggerFactory() {
    }

    public static VepLogger getLogger(String name) {
        try {
            return getNewProxyInstance(name);
        } catch (InvocationTargetException | NoSuchMethodException
            | IllegalAccessException | InstantiationException e) {
            // Any reflective failure while building the proxy is rethrown as the unchecked
            // VepLoggingException.
            throw new VepLoggingException("Failed to create VepLogger proxy", e);
        }
    }

    private static VepLogger getNewProxyInstance(String name)
        throws InvocationTargetException, NoSuchMethodException,
        InstantiationException, IllegalAccessException {

        final ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(VepLogger.class);
        // Accepting every method means every overridable VepLogger method is forwarded, including
        // the SLF4J Logger methods.
        factory.setFilter(method -> true);
        MethodHandler handler = (self, method, proceed, methodArgs) -> {
            VepLogger logger = VepLoggersCache.getLogger(name);
            // Exceptions thrown by the cached logger come back wrapped in
            // InvocationTargetException by Method.invoke.
            return method.invoke(logger, methodArgs);
        };
        // Calls the VepLogger(Logger) constructor with a null logger. The proxy's own base state
        // is therefore not used by forwarded calls.
        return (VepLogger) factory.create(
            new Class<?>[]{Logger.class}, new Object[]{null}, handler);

    }

    public static VepLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
