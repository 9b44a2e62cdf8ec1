package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose key constants each have an accessor reading the class's own resource bundle.
 */
@Documented
@Target(ElementType.TYPE)
public @interface Messages {
}
