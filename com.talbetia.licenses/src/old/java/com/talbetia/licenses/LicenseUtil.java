package com.talbetia.licenses;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NotConfigurableException;

/**
 * An implementation of {@link LicenseChecker} that stores the given {@link LicenseFeatures} and checks them against the
 * licenses of the {@link LicenseStore}.
 *
 *
 *
 */
public final class LicenseUtil implements LicenseChecker, LicenseStoreListener {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(LicenseUtil.class);

    private String m_licenseError;

    private License m_errorLicense;

    private final LicenseFeatures[] m_features;

    /**
     * Create a new {@link LicenseUtil} that checks the given {@link LicenseFeatures}. This will add this {@link LicenseUtil} as a listener
     * to all changes of the {@link LicenseStore}.
     *
     * @param features the features for which the licenses should be checked.
     * @throws IllegalArgumentException if <code>features</code> is <code>null</code> or empty.
     */
    public LicenseUtil(final LicenseFeatures... features) {
        if (features == null || features.length == 0) {
            throw new IllegalArgumentException("features must not be null or empty");
        }
        m_features = features;
        LicenseStore defaultStore = LicenseStore.getDefaultStore();
        checkFeatures(defaultStore);
        defaultStore.addListener(this);
    }

    private void checkFeatures(final LicenseStore store) {
        if (store == null) {
            throw new IllegalArgumentException("store must not be null");
        }
        // forget the result of any previous check
        m_licenseError = null;
        m_errorLicense = null;
        for (LicenseFeatures feature : m_features) {
            String error = store.checkLicense(feature);
            if (error != null) {
                m_licenseError = error;
                m_errorLicense = store.getLicense(feature);
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void checkLicense()  throws LicenseException {
        if (m_licenseError != null) {
            LOGGER.warn("License exception: " + m_licenseError + (m_errorLicense != null ? " invalid licence: " + m_errorLicense : ""));
            throw new LicenseException(m_licenseError, m_errorLicense);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkLicenseInNode() throws InvalidSettingsException {
        try {
            checkLicense();
        } catch (LicenseException e) {
            throw new InvalidSettingsException(e.getMessage(), e.getCause());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkLicenseInDialog() throws NotConfigurableException {
        try {
            checkLicense();
        } catch (LicenseException e) {
            throw new NotConfigurableException(e.getMessage(), e.getCause());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void licensesChanged(final LicenseStore store) {
        checkFeatures(store);
    }

}
