/* Stand-in for the host platform's NodeLogger (not the real product): writes to java.util.logging. */
package org.knime.core.node;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger handed out per class. Errors are logged at {@link Level#SEVERE}, warnings at {@link Level#WARNING}.
 */
public final class NodeLogger {

    private final Logger m_logger;

    private NodeLogger(final Logger logger) {
        m_logger = logger;
    }

    /**
     * @param c the class that logs
     * @return a logger named after the class
     */
    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(Logger.getLogger(c.getName()));
    }

    /** @param message the message */
    public void error(final String message) {
        m_logger.log(Level.SEVERE, message);
    }

    /**
     * @param message the message
     * @param cause the exception
     */
    public void error(final String message, final Throwable cause) {
        m_logger.log(Level.SEVERE, message, cause);
    }

    /** @param message the message */
    public void warn(final String message) {
        m_logger.log(Level.WARNING, message);
    }

    /**
     * @param message the message
     * @param cause the exception
     */
    public void warn(final String message, final Throwable cause) {
        m_logger.log(Level.WARNING, message, cause);
    }
}
