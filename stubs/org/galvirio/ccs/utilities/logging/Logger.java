// Stand-in for the framework's logger, the host the shutter code runs in: hands on to java.util.logging.
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

/**
 * A named logger.
 */
public class Logger {

    private final java.util.logging.Logger log;

    private Logger(final java.util.logging.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(final String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(final String msg) {
        log.info(msg);
    }

    public void fatal(final String msg) {
        log.log(Level.SEVERE, msg);
    }
}
