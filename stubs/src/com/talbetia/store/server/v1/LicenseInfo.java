// Stand-in for the vendor's store API (not the real product): one licence as the store reports it.
package com.talbetia.store.server.v1;

/**
 * A licence of one type: its data, or none if it has already been issued for other hosts.
 */
public class LicenseInfo {

    private String m_licenseType;

    private String m_licenseData;

    private int m_issues;

    /**
     * @return the licence type
     */
    public String getLicenseType() {
        return m_licenseType;
    }

    /**
     * @param licenseType the licence type
     */
    public void setLicenseType(final String licenseType) {
        m_licenseType = licenseType;
    }

    /**
     * @return the licence, or <code>null</code> if it was not issued for this host
     */
    public String getLicenseData() {
        return m_licenseData;
    }

    /**
     * @param licenseData the licence, or <code>null</code>
     */
    public void setLicenseData(final String licenseData) {
        m_licenseData = licenseData;
    }

    /**
     * @return how often the licence has been issued
     */
    public int getIssues() {
        return m_issues;
    }

    /**
     * @param issues how often the licence has been issued
     */
    public void setIssues(final int issues) {
        m_issues = issues;
    }
}
