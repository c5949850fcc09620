package com.talbetia.licenses;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;

/**
 * Interface to check if a given license is available. In node dialogs and node implementations use
 * {@link #checkLicenseInNode()} and {@link #checkLicenseInDialog()}.
 *
 */
public interface LicenseChecker {
    /**
     * Verifies that a license for the given features exists and throws an exception if not. This method should be
     * called in node dialogs and node implementations before all other controls.
     *
     * @throws LicenseException if no valid license exists
     */
    void checkLicense() throws LicenseException;

    /**
     * Verifies that a license for the given features exists and throws an {@link InvalidSettingsException} if not. This
     * method should be called in node implementations before all other controls.
     *
     * @throws InvalidSettingsException if no valid license exists
     */
    void checkLicenseInNode() throws InvalidSettingsException;

    /**
     * Verifies that a license for the given features exists and throws an {@link NotConfigurableException} if not. This
     * method should be called in node dialogs before all other controls.
     *
     * @throws NotConfigurableException if no valid license exists
     */
    void checkLicenseInDialog() throws NotConfigurableException;
}
