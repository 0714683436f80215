// Stand-in for the framework's look-up annotation, the host the shutter code runs in.
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the host sets to the component of its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    Strategy strategy();

    enum Strategy {
        TREE
    }
}
