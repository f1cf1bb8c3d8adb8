package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that holds its own slf4j logger in a static field named "logger".
 */
@Target(ElementType.TYPE)
public @interface Logger {
}
