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
 * Builder to create a license.
 */
public class DerivedLicenseBuilder extends AbstractLicenseBuilder<DerivedLicenseBuilder> {
    final MasterLicense m_masterLicense;

    DerivedLicenseBuilder(final MasterLicense master) {
        // Type, company and customer are always taken from the master license.
        super(master.getLicenseName(), master.getCompany(), master.getCustomer());

        m_masterLicense = master;

        m_company = master.getCompany();
        m_licenseVersion = master.getLicenseVersion();
        // By default, expiry is the master's expiration period counted from when the builder is
        // created.
        m_expirationDate = LocalDate.now().plus(master.getExpirationPeriod());
        // Warning and grace periods start at zero and stay so unless set explicitly.
        m_warningPeriod = Period.ofDays(0);
        m_gracePeriod = Period.ofDays(0);

        // All user limits start at zero, so a derived license grants no concurrent users unless
        // they are set.
        m_maximumClientUsers = 0;
        m_maximumWebPortalUsers = 0;
        m_maximumWebserviceUsers = 0;
    }

    /**
     * @param date the license will be invalid at (only date is used, absolute time is ignored); limited by the
     *            expiration period of the master license
     * @return a builder for licences
     */
    @Override
    public DerivedLicenseBuilder expirationDate(final LocalDate date) {
        // The upper bound is computed at call time, e.g. a 90 day period called today caps any
        // later date at today plus 90 days. A null date throws.
        LocalDate maxDate = LocalDate.now().plus(m_masterLicense.getExpirationPeriod());
        if (date.isAfter(maxDate)) {
            return super.expirationDate(maxDate);
        }
        return super.expirationDate(date);
    }

    /**
     * @return license with signature
     * @throws BadPaddingException if it cannot be signed
     * @throws IllegalBlockSizeException if it cannot be signed
     * @throws  NoSuchAlgorithmException if it cannot be signed
     * @throws NoSuchPaddingException if it cannot be signed
     * @throws InvalidKeyException if it cannot be signed
     */
    public DerivedLicense build()
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {

        final DerivedLicense lic = new DerivedLicense(this);

        // The license is signed only after all fields, including the master, are in place, because
        // the master's hash string is part of what is signed.
        lic.sign((RSAPrivateKey)m_masterLicense.getKeyPair().getPrivate());
        return lic;
    }

}
