package com.talbetia.licenses;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NotConfigurableException;

/**
 * Helper class to check if the given {@link LicenseFeatures} are available. In node dialogs
 * and node implementations use {@link #checkLicenseInNode()} and {@link #checkLicenseInDialog()}.
 *
 */
public final class LicenseUtil implements LicenseChecker, LicenseStoreListener {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(LicenseUtil.class);

    private String m_licenseError;

    private License m_errorLicense;

    private final LicenseFeatures[] m_features;

    /**
     * Creates a new license checker for the given features and registers it at the default store.
     *
     * @param features the features to check, must not be null or empty
     */
    public LicenseUtil(final LicenseFeatures... features) {
        // An empty feature list would make every check pass, so it is rejected.
        if ((features == null) || (features.length <= 0)) {
            throw new IllegalArgumentException("features must not be null or empty");
        }
        // The array is kept as given, so changing it afterwards changes what later re-checks test.
        m_features = features;
        final LicenseStore store = LicenseStore.getDefaultStore();
        // The result is computed eagerly, so checkLicense is meaningful right after construction.
        // Later updates arrive through licensesChanged.
        checkFeatures(store);
        // The store keeps a reference to this checker. Nothing here ever removes it.
        store.addListener(this);
    }

    /**
     * Checks if the given {@link LicenseStore} has valid licenses for the features of this checker.
     *
     * @param store the license store
     */
    private void checkFeatures(final LicenseStore store) {
        if (store == null) {
            throw new IllegalArgumentException("store must not be null");
        }
        // Resetting first lets a license that has become valid clear an earlier error.
        m_licenseError = null;
        m_errorLicense = null;
        for (final LicenseFeatures feature : m_features) {
            // A null result means the feature is licensed. The first failing feature, in the order
            // given, is reported, and the remaining features are not checked.
            final String error = store.checkLicense(feature);
            if (error != null) {
                m_licenseError = error;
                m_errorLicense = store.getLicense(feature);
                return;
            }
        }
    }

    /**
     * Verifies that a license for the given features exists and throws an exception if not. This method should be
     * called in node dialogs and node implementations before all other controls.
     *
     * @throws LicenseException if no valid license exists
     */
    @Override
    public void checkLicense() throws LicenseException {
        // Only reads the result cached by the last checkFeatures. The store is not queried here.
        if (m_licenseError != null) {
            LOGGER.warn("License exception: " + m_licenseError
                + (m_errorLicense != null ? " invalid licence: " + m_errorLicense : ""));
            throw new LicenseException(m_licenseError, m_errorLicense);
        }
    }

    /**
     * Verifies that a license for the given features exists and throws an {@link InvalidSettingsException} if not. This
     * method should be called in node implementations before all other controls.
     *
     * @throws InvalidSettingsException if no valid license exists
     */
    @Override
    public void checkLicenseInNode() throws InvalidSettingsException {
        try {
            checkLicense();
        } catch (final LicenseException e) {
            // Only the message and the original cause are carried over. The invalid license is not
            // passed on.
            throw new InvalidSettingsException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Verifies that a license for the given features exists and throws an {@link NotConfigurableException} if not. This
     * method should be called in node dialogs before all other controls.
     *
     * @throws NotConfigurableException if no valid license exists
     */
    @Override
    public void checkLicenseInDialog() throws NotConfigurableException {
        try {
            checkLicense();
        } catch (final LicenseException e) {
            throw new NotConfigurableException(e.getMessage(), e.getCause());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void licensesChanged(final LicenseStore licenseStore) {
        checkFeatures(licenseStore);
    }

}
