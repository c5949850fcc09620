package com.talbetia.licenses;

/**
 * Listens for changes to a {@link LicenseStore}.
 *
 */
public interface LicenseStoreListener {

    /**
     * Invoked when licenses in the listened store changed.
     *
     * @param licenseStore the store
     */
    void licensesChanged(LicenseStore licenseStore);
}
