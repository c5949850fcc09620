package com.talbetia.licenses.internal.store;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.crypto.Encrypter;
import org.knime.core.util.crypto.IEncrypter;
import org.knime.core.util.crypto.NoEncrypter;

/**
 * Preference keys and the password encrypter shared by KNIMEStorePanel and
 * KNIMEStorePreferencePage.
 */
public class KNIMEStorePreferences {

    /** Preference key for KNIME Store login. */
    public static final String STORE_LOGIN = "knime.store.login";

    /** Preference key for KNIME Store password. */
    public static final String STORE_PASSWORD = "knime.store.password";

    private KNIMEStorePreferences() {
        // avoid instantiation
    }

    /** Creates the encrypter for the stored password, or a non-encrypting one if that fails. */
    public static IEncrypter createPasswordEncrypter() {
        try {
            return new Encrypter("ENCRYPTION_KEY_PLACEHOLDER");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException ex) {
            NodeLogger.getLogger(KNIMEStorePreferencePage.class).error("Could not initialize encrypter: "
                + ex.getMessage() + ". Password for store login will not be encrypted.", ex);
        }
        // Code that writes the password and code that reads it both get their encrypter here, so
        // both sides use the same kind.
        return new NoEncrypter();
    }
}
