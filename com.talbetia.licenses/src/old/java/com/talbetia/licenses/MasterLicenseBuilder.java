package com.talbetia.licenses;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.time.Period;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Builder for a {@link MasterLicense}.
 *
 *
 */
public class MasterLicenseBuilder extends AbstractLicenseBuilder<MasterLicenseBuilder> {

	final KeyPair m_keyPair;

	Period m_expirationPeriod = MasterLicense.DEFAULT_EXPIRATION_PERIOD;

	int m_maxLicensesPerUser = MasterLicense.DEFAULT_MAX_LICENSES_PER_USER;

	/**
	 * @param licenseType
	 * @param company
	 * @param customer
	 * @param keyPair
	 */
	MasterLicenseBuilder(final LicenseTypes licenseType, final String company, final String customer, final KeyPair keyPair) {
		super(licenseType, company, customer);
		this.m_keyPair = keyPair;
	}

	/**
	 * Sets the expiration period of the resulting master license.
	 *
	 * @param period the expiration period
	 * @return the same {@link MasterLicenseBuilder} instance.
	 */
	public MasterLicenseBuilder expirationPeriod(final Period period) {
		m_expirationPeriod = period;
		return this;
	}

	/**
	 * Sets the maximum number of licenses per user of the resulting master license.
	 *
	 * @param count the maximum amount of licenses per user
	 * @return the same {@link MasterLicenseBuilder} instance.
	 */
	public MasterLicenseBuilder maxLicensesPerUser(final int count) {
		m_maxLicensesPerUser = count;
		return this;
	}

	/**
	 * Builds a {@link MasterLicense} based on this builder, using the given private key to sign the master license.
	 *
	 * @param privateKey the private key used to encrypt the key pair and to sign the license
	 * @return the built license.
	 */
	public MasterLicense build(final RSAPrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, ShortBufferException {
		MasterLicense lic = new MasterLicense(this, privateKey);
		lic.sign(privateKey);
		return lic;
	}


}
