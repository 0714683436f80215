// Stand-in for the console library's output channel, used by the blade-set test console.
package org.galvirio.ccs.utilities.sa;

/**
 * Where a console program writes its text.
 */
public interface Output {

    void format(String format, Object... args);

    default void println(Object obj) {
        format("%s%n", obj);
    }

    default void println() {
        format("%n");
    }
}
