/*
 * Logback line-number converter that reports the line in the calling code when a log call goes
 * through the VepLoggerFactory proxy. In that case the nearest frame shows an unusable line number
 * or a jdk.internal reflection class. Otherwise it keeps the normal result, and it returns "?"
 * when it cannot work out a line.
 */
package si.dorvatia.logging;

import ch.qos.logback.classic.pattern.LineOfCallerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class VepLineOfCallerConverter extends LineOfCallerConverter {

    public static final String LOGGER_FACTORY_CLASS_NAME = VepLoggerFactory.class.getName();
    public static final String JDK_INTERNAL_PACKAGE_NAME = "jdk.internal";

    @Override
    public String convert(ILoggingEvent event) {
        String lineNumber = super.convert(event);
        StackTraceElement[] callerStack = event.getCallerData();

        // A negative number means the stack frame has no line information, for example a native
        // method. A jdk.internal caller means reflection sits in between. Both cases fall through
        // to the stack search.
        if ("?".equals(lineNumber)
            || (!lineNumber.startsWith("-") && !isCallerInternalJdkClass(callerStack))) {
            return lineNumber;
        }

        if (callerStack == null) {
            return "?";
        }

        // Finds the first frame whose class name starts with the factory's name, which also
        // matches its nested and lambda classes, and reports the line two frames further down. If
        // that frame would be past the end of the stack, the search continues.
        for (int i = 0; i < callerStack.length; i++) {
            int indexOfMethodCallingTheProxy = i + 2;
            if (callerStack[i].getClassName().startsWith(LOGGER_FACTORY_CLASS_NAME)
                && indexOfMethodCallingTheProxy < callerStack.length) {
                return String.valueOf(callerStack[indexOfMethodCallingTheProxy].getLineNumber());
            }
        }
        return "?";
    }

    private boolean isCallerInternalJdkClass(StackTraceElement[] callerStack) {
        if (callerStack == null || callerStack.length == 0) {
            return false;
        }
        return callerStack[0].getClassName().startsWith(JDK_INTERNAL_PACKAGE_NAME);
    }

}
