/*
 * Wraps a java.util.logging logger and records errors with their throwable at SEVERE.
 */
package josf.util;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    /**
     * A new wrapper per call; java.util.logging returns the same logger for a name.
     */
    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
