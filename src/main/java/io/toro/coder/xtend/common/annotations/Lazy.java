package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that its getter creates on first use, through the class's create&lt;Field&gt;
 * method.
 */
@Documented
@Target(ElementType.FIELD)
public @interface Lazy {
}
