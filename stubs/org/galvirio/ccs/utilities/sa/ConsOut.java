// Stand-in for the console library's console output, used by the blade-set test console.
package org.galvirio.ccs.utilities.sa;

/**
 * Output to stdout, flushed after each write so that a prompt shows at once.
 */
public class ConsOut implements Output {

    @Override
    public void format(final String format, final Object... args) {
        System.out.format(format, args).flush();
    }
}
