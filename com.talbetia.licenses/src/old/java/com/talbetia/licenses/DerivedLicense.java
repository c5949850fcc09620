package com.talbetia.licenses;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.time.Period;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * A license derived from a master license. It is signed with the private key of the master license and validated
 * against its public one.
 */
public class DerivedLicense extends License {
    private final MasterLicense m_masterLicense;

    DerivedLicense(final Element licenseNode) throws NoSuchAlgorithmException, InvalidKeySpecException,
            XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        // The common fields are parsed before the master license is looked up, so the master check
        // sees this license's own type.
        super(licenseNode);
        final XPath xpath = XPathFactory.newInstance().newXPath();

        // the master license is embedded as a child element
        final Element masterLicense = (Element)xpath.evaluate("License", licenseNode, XPathConstants.NODE);

        if (masterLicense != null) {
            m_masterLicense = new MasterLicense(masterLicense);

            // The license type must be identical to the master's; a mismatch rejects the parsed
            // document.
            if (getLicenseName() != m_masterLicense.getLicenseName()) {
                throw new IllegalArgumentException(
                        "License type of master license and this license are not equal: " + m_masterLicense.getLicenseName()
                                + " vs. " + getLicenseName());
            }
        } else {
            throw new IllegalArgumentException("Given license does not include a master license");
        }
    }

    DerivedLicense(final DerivedLicenseBuilder builder)
            throws NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, InvalidKeyException{
        super(builder);
        m_masterLicense = builder.m_masterLicense;

        assert getLicenseName() == m_masterLicense.getLicenseName() : ("License type of master license and this license are not equal: "
            + m_masterLicense.getLicenseName() + " vs. " + getLicenseName());
    }

    /**
     * Validate the license and its master license.
     *
     * @return true if valid signature
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws InvalidKeyException if there is an issue validating the license
     * @throws BadPaddingException if there is an issue validating the license
     * @throws IllegalBlockSizeException if there is an issue validating the license
     * @throws NoSuchPaddingException if there is an issue validating the license
     */
    @Override
    public boolean validate() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // Both signatures must hold. If this license's own check fails, the master is not
        // validated.
        if (super.validate() && m_masterLicense.validate()) {
            return true;
        }
        return false;
    }

    /**
     * Checks the expiry of this license and of its master license.
     *
     * @return true if both checks pass
     */
    @Override
    public boolean checkExpiry() {
        // The license is usable only while neither it nor its master has expired.
        if (super.checkExpiry() && m_masterLicense.checkExpiry()) {
            return true;
        }
        return false;
    }

    @Override
    public Period getGrace() {
        // use the shorter of the two grace periods
        return m_masterLicense.getGrace().minus(super.getGrace()).isNegative() ? m_masterLicense.getGrace() : super.getGrace();
    }

    /**
     * @return a serialization of this license without the signature(s)
     */
    @Override
    protected String getHashString() {
        // The master's hash string is included, so this license's signature also binds the exact
        // master license it was derived from.
        return super.getHashString() + "+" + m_masterLicense.getHashString();
    }

    /**
     * Add the license to the buffer to allow pretty printing.
     *
     * @param buf the buffer to use
     */
    @Override
    protected void addLicenseFields(final StringBuilder buf) {
        super.addLicenseFields(buf);
        // The printed form always ends with the master license's text.
        buf.append(m_masterLicense.getLicenseString());
    }

    @Override
    protected RSAPublicKey getPublicKey() {
        // Derived licenses are verified with the master's key pair, matching the private key used
        // in DerivedLicenseBuilder.build.
        return (RSAPublicKey)m_masterLicense.getKeyPair().getPublic();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + m_masterLicense.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Class equality is checked after super.equals, so a plain License never equals a
        // DerivedLicense here.
        if (getClass() != obj.getClass())
            return false;
        DerivedLicense other = (DerivedLicense)obj;
        return Objects.equals(m_masterLicense, other.m_masterLicense);
    }

    /**
     * @param master the master license to derive from
     * @return a builder to create a new {@link DerivedLicense}
     */
    public static DerivedLicenseBuilder builder(final MasterLicense master) {
        return new DerivedLicenseBuilder(master);
    }
}
