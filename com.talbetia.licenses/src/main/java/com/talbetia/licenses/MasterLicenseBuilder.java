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
 * Collects the master license settings. The defaults come from MasterLicense.
 */
public class MasterLicenseBuilder extends AbstractLicenseBuilder<MasterLicenseBuilder> {
	final KeyPair m_keyPair;
	Period m_expirationPeriod = MasterLicense.DEFAULT_EXPIRATION_PERIOD;
	int m_maxLicensesPerUser = MasterLicense.DEFAULT_MAX_LICENSES_PER_USER;

	
	MasterLicenseBuilder(LicenseTypes licenseType, String company, String customer, KeyPair keyPair) {
		super(licenseType, company, customer);
		m_keyPair = keyPair;
	}
	
	/**
	 * Sets the expiration period. Default is {@link MasterLicense#DEFAULT_EXPIRATION_PERIOD}
	 * 
	 * @param expirationPeriod the expiration period for generated licenses
	 * @return this builder
	 */
	public MasterLicenseBuilder expirationPeriod(Period expirationPeriod) {
		m_expirationPeriod = expirationPeriod;
		return this;
	}
	
	/**
	 * Sets the maximum number of licenses per user. Default is {@value MasterLicense#DEFAULT_MAX_LICENSES_PER_USER}
	 * 
	 * @param max the maximum number of licenses per user
	 * @return this builder
	 */
	public MasterLicenseBuilder maxLicensesPerUser(int max) {
		m_maxLicensesPerUser = max;
		return this;
	}
	
	/**
	 * Builds and signs a MasterLicense. If assertions are enabled, the result is checked against the license
	 * schema.
	 * @param privateKey the private key of the master key pair
	 * @return the generated MasterLicense
	 */
	public MasterLicense build(RSAPrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, //
	IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, ShortBufferException {
		// The fields must be encrypted before sign runs, because the signed hash string includes
		// the encrypted values.
		MasterLicense lic = new MasterLicense(this, privateKey);
		lic.sign(privateKey);
		// The schema check runs only when assertions are enabled (-ea).
		assert lic.validateAgainstSchema() : "License does not conform with XML schema";
		return lic;
	}
}
