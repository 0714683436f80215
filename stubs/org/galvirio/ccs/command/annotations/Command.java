// Stand-in for the framework's command annotation, the host the shutter code runs in.
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that the host offers as a command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    CommandType type();

    int level() default 0;

    String description() default "";

    enum CommandType {
        ACTION
    }
}
