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
 * A derived license checks against two chained licenses, the <i>derived</i> and the <i>master</i> license. This is
 * not checked recursively, i.e., if a master license has a further master license attached, this is not checked.
 *
 */
public final class DerivedLicense extends License {

    /**
     * The master supplies the public key that verifies this license and a second expiry bound. It
     * is also embedded in the hash string and the license string.
     */
    private final MasterLicense m_masterLicense;

    /**
     * Constructs a chained license from a given XML license element.
     *
     * @param licenseNode
     *            an {@link Element} containing a license with an embedded master license
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws XPathExpressionException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     */
    DerivedLicense(final Element licenseNode)
            throws NoSuchAlgorithmException, InvalidKeySpecException, XPathExpressionException, InvalidKeyException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        super(licenseNode);

        XPath xpath = XPathFactory.newInstance().newXPath();

        // Selects a child element named License. Only the first match is used.
        final Element masterLicense = (Element)xpath.evaluate("License", licenseNode, XPathConstants.NODE);
        if (masterLicense != null) {
            this.m_masterLicense = new MasterLicense(masterLicense);
            // The derived license must have the same license type as its master.
            if(this.getLicenseName() != m_masterLicense.getLicenseName()) {
                throw new IllegalArgumentException("License type of master license and this license are not equal: "
                    + m_masterLicense.getLicenseName() + " vs. " + this.getLicenseName());
            }
        } else {
            throw new IllegalArgumentException("Given license does not include a master license");
        }
    }

    DerivedLicense(final DerivedLicenseBuilder builder) throws NoSuchAlgorithmException, IllegalBlockSizeException,
        BadPaddingException, NoSuchPaddingException, InvalidKeyException {
        super(builder);

        this.m_masterLicense = builder.m_masterLicense;
        // Checked only with assertions enabled. The builder takes its type from the master, so
        // this holds for licenses built through it.
        assert this.getLicenseName() == m_masterLicense.getLicenseName() : "License type of master license and this license are not equal: "
                + m_masterLicense.getLicenseName() + " vs. " + this.getLicenseName();
    }

    /**
     * The master is verified first, and this license's signature is checked only if that succeeds.
     * Because getPublicKey returns the master's key, the derived license passes only if it was
     * signed with the master's private key.
     */
    @Override
    public boolean validate()
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if(m_masterLicense.validate()) {
            // now the signature of this derived license, note that the public key used is the one of the master license
            if(super.validate()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkExpiry() {
        // the expiry date of the master license must be checked too
        if(super.checkExpiry() && m_masterLicense.checkExpiry()) {
            return true;
        }
        return false;
    }

    /**
     * Example: master P30D, this license P7D. P30D minus P7D is P23D, which is not negative, so
     * P7D is returned. Equal periods return this license's value. Period.minus works unit by unit
     * and isNegative is true if any unit is below zero. So P1M minus P10D gives P1M-10D, and the
     * master's P1M is returned.
     */
    @Override
    public Period getGrace() {
        // chooses the minimum of the grace period of this and the master license
        return m_masterLicense.getGrace().minus(super.getGrace()).isNegative() ? m_masterLicense.getGrace() : super.getGrace();
    }

    @Override
    protected String getHashString() {
        // This license's hash string changes whenever the master's does.
        return super.getHashString() + "+" + m_masterLicense.getHashString();
    }

    @Override
    protected void addLicenseFields(final StringBuilder buf) {
        super.addLicenseFields(buf);

        // The full master license string follows this license's own fields.
        buf.append(m_masterLicense.getLicenseString());
    }

    /**
     * DerivedLicenseBuilder.build signs with the matching private key of the master.
     */
    @Override
    protected RSAPublicKey getPublicKey() {
        return (RSAPublicKey)m_masterLicense.getKeyPair().getPublic();
    }

    /*
     * equals and hashCode
     * ------------------------------------------------------------------------
     */


    @Override
    public int hashCode() {
        // Combines the parent hash with the master's hash, matching the fields compared in equals.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + m_masterLicense.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Because the exact class must match, a DerivedLicense never equals a plain License that
        // has the same base fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DerivedLicense other = (DerivedLicense)obj;
        return Objects.equals(m_masterLicense, other.m_masterLicense);
    }

    public static DerivedLicenseBuilder builder(final MasterLicense master) {
        return new DerivedLicenseBuilder(master);
    }

}
