package com.talbetia.licenses;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.time.LocalDate;
import java.time.Period;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Builder to create {@link DerivedLicense} instances.
 *
 */
public class DerivedLicenseBuilder extends AbstractLicenseBuilder<DerivedLicenseBuilder> {

    final MasterLicense m_masterLicense;

    /**
     * Takes type, company, customer and format version from the master. Expiry defaults to today
     * plus the master's expiration period. Warning, grace, users, consumers and cores all start at
     * zero, so each allowance has to be set explicitly.
     */
    DerivedLicenseBuilder(final MasterLicense master) {
        super(master.getLicenseName(), master.getCompany(), master.getCustomer());
        m_masterLicense = master;
        m_company = master.getCompany();
        m_licenseVersion = master.getLicenseVersion();
        m_expirationDate = LocalDate.now().plus(master.getExpirationPeriod());
        m_warningPeriod = Period.ofDays(0);
        m_gracePeriod = Period.ofDays(0);
        m_maximumUsers = 0;
        m_maximumConsumers = 0;
        m_maximumCores = 0;
    }

    /**
     * Sets the license's expiration date. If set later than the master license's expiration date,
     * the expiration date of the master license will be used.In case of a subscription
     * license's, the expiration date marks the expiration of the subscription
     * period, while the building of the license sets the start date.
     * If not set, the default is one year.
     *
     * @param date
     *            the expiration date
     * @return this {@link LicenseBuilder}
     */
    @Override
    public DerivedLicenseBuilder expirationDate(final LocalDate date) {
        // The cap is measured from today, not from when the master was issued. Example: with a
        // master period of P6M, a date eight months ahead is cut back to six months ahead. A null
        // date throws NullPointerException.
        final LocalDate maxDate = LocalDate.now().plus(m_masterLicense.getExpirationPeriod());
        if(date.isAfter(maxDate)) {
            // set expiration date to the maximal allowed one
            return super.expirationDate(maxDate);
        } else {
            return super.expirationDate(date);
        }
    }

    public DerivedLicense build()
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            NoSuchPaddingException {
        final DerivedLicense lic = new DerivedLicense(this);
        // Signed with the master's private key, so the master's key pair must include it.
        // Otherwise DerivedLicense.validate, which uses the master's public key, would reject the
        // license.
        lic.sign((RSAPrivateKey)m_masterLicense.getKeyPair().getPrivate());
        // Schema conformance is checked only with assertions enabled.
        assert lic.validateAgainstSchema() : "License does not conform with XML schema";
        return lic;
    }

}
