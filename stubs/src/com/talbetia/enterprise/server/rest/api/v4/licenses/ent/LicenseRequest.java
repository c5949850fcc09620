// Stand-in for the vendor's server API (not the real product): what a client sends along when it
// asks a licence server for licences.
package com.talbetia.enterprise.server.rest.api.v4.licenses.ent;

import java.util.Set;

/**
 * The requesting installation, user and host.
 */
public class LicenseRequest {

    private final String m_instanceID;

    private final String m_user;

    private final Set<String> m_macAddresses;

    /**
     * @param instanceID the ID of the requesting installation, may be <code>null</code>
     * @param user the user name
     * @param macAddresses the MAC addresses of the host
     */
    public LicenseRequest(final String instanceID, final String user, final Set<String> macAddresses) {
        m_instanceID = instanceID;
        m_user = user;
        m_macAddresses = macAddresses;
    }

    /**
     * @return the ID of the requesting installation, may be <code>null</code>
     */
    public String getInstanceID() {
        return m_instanceID;
    }

    /**
     * @return the user name
     */
    public String getUser() {
        return m_user;
    }

    /**
     * @return the MAC addresses of the host
     */
    public Set<String> getMacAddresses() {
        return m_macAddresses;
    }
}
