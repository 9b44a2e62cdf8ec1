package io.toro.coder.help;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class of help context id constants; pluginId is the plug-in whose contexts file defines
 * them.
 */
@Documented
@Target(ElementType.TYPE)
public @interface HelpContextConstants {

    String pluginId();
}
