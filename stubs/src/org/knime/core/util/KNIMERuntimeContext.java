/* Stand-in for the host platform's runtime context (not the real product): always a desktop. */
package org.knime.core.util;

/**
 * Tells in which kind of program this code runs.
 */
public enum KNIMERuntimeContext {

    /** The only instance. */
    INSTANCE;

    /** @return <code>false</code>: this program is a desktop application, never a server */
    public boolean runningInServerContext() {
        return false;
    }
}
