package com.talbetia.licenses;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Builder for {@link License}s. All mandatory fields must be filled in before calling {@link #build(RSAPrivateKey)}.
 *
 */
public class LicenseBuilder extends AbstractLicenseBuilder<LicenseBuilder> {

    LicenseBuilder(final LicenseTypes licenseType, final String company, final String customer) {
        super(licenseType, company, customer);
    }

    /**
     * Creates a License object from the values in this builder. All mandatory fields must be filled in before calling this.
     *
     * @param privateKey the {@link RSAPrivateKey} used to sign the license
     * @return the license
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     */
    public License build(final RSAPrivateKey privateKey)
        throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
        NoSuchPaddingException {
        // The License constructor reads its fields from this builder, so the mandatory fields must
        // be set before this call.
        final License lic = new License(this);
        lic.sign(privateKey);
        // The schema check runs only when assertions are enabled. Without them, a non-conforming
        // license is returned unchecked. It runs after signing, so it sees the license exactly as
        // returned.
        assert lic.validateAgainstSchema() : "License does not conform with XML schema";
        return lic;
    }
}
