package com.talbetia.licenses;

/**
 * This interface can be used to override the default instance of a {@link LicenseStore} created by {@link LicenseStore#getDefaultStore()}.
 *
 */
public interface LicenseStoreProvider {
    /**
     * @return the instance of the license store to be used by default.
     */
    LicenseStore getDefaultStore();
}
