/*
 * Marks a method with one or more MDC key names and a cleanOnStart flag (false by default), both
 * readable at runtime through reflection.
 */
package si.dorvatia.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MDCKey {
    String[] value();

    boolean cleanOnStart() default false;
}
