/*
 * Holds the preference keys for the store account and makes the encrypter used for the store
 * password. It never fails for the caller: if the encrypter cannot be built, it logs an error and
 * falls back to a NoEncrypter.
 */
package com.talbetia.licenses;

import com.talbetia.store.KNIMEStorePreferencePage;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.crypto.Encrypter;
import org.knime.core.util.crypto.IEncrypter;
import org.knime.core.util.crypto.NoEncrypter;

public class LicensePreferences {

    /** Name of store login name received from preferences */
    public static final String STORE_LOGIN = "knime.store.login";
    /** Name of store password received from preferences */
    public static final String STORE_PASSWORD = "knime.store.password";

    // prevent instantiation
    private LicensePreferences() {
    }

    /**
     * Any of the three checked crypto exceptions from the Encrypter constructor is caught, so
     * callers always get a usable IEncrypter.
     */
    public static IEncrypter createPasswordEncrypter() {
        try {
            return new Encrypter("ENCRYPTION_KEY_PLACEHOLDER");
        } catch (final NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException ex) {
            // The error is logged under the store preference page's logger, not this class's.
            NodeLogger.getLogger(KNIMEStorePreferencePage.class).error(
                    "Could not initialize encrypter: " + ex.getMessage() + ". " + "Password for store login will not be encrypted.", ex);
            // Fallback without encryption, so the password is then stored as given.
            return new NoEncrypter();
        }
    }
}
