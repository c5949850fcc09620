/* Stand-in for the host platform's NotConfigurableException (not the real product). */
package org.knime.core.node;

/**
 * Thrown when a dialog cannot be opened, here when a required licence is missing.
 */
public class NotConfigurableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param cause the cause, may be null
     */
    public NotConfigurableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
