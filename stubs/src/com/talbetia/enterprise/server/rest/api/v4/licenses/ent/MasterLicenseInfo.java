// Stand-in for the vendor's server API (not the real product): one licence type that a licence
// server offers.
package com.talbetia.enterprise.server.rest.api.v4.licenses.ent;

/**
 * A licence type offered by a licence server.
 */
public class MasterLicenseInfo {

    private final String m_licenseType;

    /**
     * @param licenseType the licence type
     */
    public MasterLicenseInfo(final String licenseType) {
        m_licenseType = licenseType;
    }

    /**
     * @return the licence type
     */
    public String getLicenseType() {
        return m_licenseType;
    }
}
