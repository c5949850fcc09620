/* Stand-in for the host platform's User class (not the real product): the system user name. */
package org.knime.core.util;

/**
 * The user running this program.
 */
public final class User {

    private User() {
    }

    /** @return the system user name (system property "user.name") */
    public static String getUsername() {
        return System.getProperty("user.name");
    }
}
