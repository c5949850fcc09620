/* Stand-in for the host platform's InvalidSettingsException (not the real product). */
package org.knime.core.node;

/**
 * Thrown when settings are invalid, here when a required licence is missing.
 */
public class InvalidSettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param cause the cause, may be null
     */
    public InvalidSettingsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
