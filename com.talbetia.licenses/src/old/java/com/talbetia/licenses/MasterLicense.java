package com.talbetia.licenses;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Period;
import java.util.Base64;
import java.util.Objects;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.crypto.KNIMEDecryptionStream;
import org.w3c.dom.Element;

/**
 * A {@link License} that may be used to create other licenses by its owner.
 *
 *
 */
public class MasterLicense extends License {

	private final KeyPair m_keyPair;

	private final String m_encryptedModulus;

	private final String m_encryptedPrivateExponent;

	private final String m_encryptedPublicExponent;

	private final Period m_expirationPeriod;

	private final int m_maxLicensesPerUser;

	static final Period DEFAULT_EXPIRATION_PERIOD = Period.ofDays(5);

	static final int DEFAULT_MAX_LICENSES_PER_USER = 3;

	private static final int SALT_SIZE = 8;

	MasterLicense(final Element licenseNode) throws NoSuchAlgorithmException, InvalidKeySpecException,
			XPathExpressionException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		super(licenseNode);
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Element keyPair = (Element)xpath.evaluate("KeyPair", licenseNode, XPathConstants.NODE);
		if (keyPair == null) {
			throw new IllegalArgumentException("Given master license does not include a key pair");
		}
		m_encryptedModulus = xpath.evaluate("modulus", keyPair);
		m_encryptedPrivateExponent = xpath.evaluate("private-exponent", keyPair);
		m_encryptedPublicExponent = xpath.evaluate("public-exponent", keyPair);
		BigInteger modulus = new BigInteger(decrypt(m_encryptedModulus));
		BigInteger privateExponent = new BigInteger(decrypt(m_encryptedPrivateExponent));
		BigInteger publicExponent = new BigInteger(decrypt(m_encryptedPublicExponent));
		KeyFactory keyFactory = KeyFactory.getInstance("rsa");
		RSAPrivateKeySpec rsaPrivSpec = new RSAPrivateKeySpec(modulus, privateExponent);
		PrivateKey privKey = keyFactory.generatePrivate(rsaPrivSpec);
		RSAPublicKeySpec rsaPubSpec = new RSAPublicKeySpec(modulus, publicExponent);
		PublicKey pubKey = keyFactory.generatePublic(rsaPubSpec);
		m_keyPair = new KeyPair(pubKey, privKey);
		String value = xpath.evaluate("Field[@name = 'expiration period']/@value", licenseNode);
		m_expirationPeriod = StringUtils.isEmpty(value) ? DEFAULT_EXPIRATION_PERIOD : Period.ofDays(Integer.parseInt(value));
		value = xpath.evaluate("Field[@name = 'maximum licenses per user']/@value", licenseNode);
		m_maxLicensesPerUser = StringUtils.isEmpty(value) ? DEFAULT_MAX_LICENSES_PER_USER : Integer.parseInt(value);
	}

	MasterLicense(final MasterLicenseBuilder builder, final RSAPrivateKey privateKey) throws InvalidKeyException,
			NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException,
			ShortBufferException {
		super(builder);
		m_keyPair = builder.m_keyPair;
		m_encryptedModulus = encrypt(((RSAPublicKey) m_keyPair.getPublic()).getModulus().toString(), privateKey);
		m_encryptedPrivateExponent = encrypt(((RSAPrivateKey) m_keyPair.getPrivate()).getPrivateExponent().toString(), privateKey);
		m_encryptedPublicExponent = encrypt(((RSAPublicKey) m_keyPair.getPublic()).getPublicExponent().toString(), privateKey);
		m_expirationPeriod = builder.m_expirationPeriod;
		m_maxLicensesPerUser = builder.m_maxLicensesPerUser;
	}

	private static String encrypt(final String text, final RSAPrivateKey privKey) throws IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			ShortBufferException {
        //the key pair values are encrypted with the given private key, so only the matching
    	//public key can decrypt them again
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privKey);
		// note: we do assume the very same key size between private and public key!
		final int keySize = privKey.getModulus().bitLength() / 8; // in bytes
        final int maxBlockSize = keySize - 11 - SALT_SIZE; // reserve for byte padding + salt
        ByteBuffer out = ByteBuffer.allocate((text.length() / maxBlockSize + 1) * keySize);
		// do RSA blockwise on the text
		Random random = new Random();
		int i = 0;
		while (i < text.length()) {
			final int stop = Math.min(text.length(), i + maxBlockSize);
			ByteBuffer in = ByteBuffer.allocate(stop - i + SALT_SIZE);
			for (int j = 0; j < SALT_SIZE; j++) {
				in.put((byte)('0' + random.nextInt(10)));
			}
			//put 8 salt bytes first
			//then the string (uses default charset)
			in.put(text.substring(i, stop).getBytes());
			in.rewind();
			cipher.doFinal(in, out);
			i += maxBlockSize;
		}
		//return base64 String representation of the encrypted text
		return Base64.getEncoder().encodeToString(out.array());
	}

    private static String decrypt(final String encoded) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    	//use the public key of the KNIME key pair, to decrypt (again).
        cipher.init(Cipher.DECRYPT_MODE, KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY);
        // note: we do assume the very same key size between private and public key!
        final int keySize = KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY.getModulus().bitLength() / 8; // in bytes
        byte[] encryptedBytes = Base64.getDecoder().decode(encoded);
        ByteBuffer buf = ByteBuffer.allocate(encoded.length());
        for (int i = 0; i < encryptedBytes.length; i += keySize) {
        	//decrypt single block
            byte[] dec = cipher.doFinal(encryptedBytes, i, keySize);
            //but remove the first "SALT" bytes from the block.
            buf.put(dec, SALT_SIZE, dec.length - SALT_SIZE);
        }
        // remove padded bytes of the last block
        return new String(buf.array()).trim();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addLicenseFields(final StringBuilder buf) {
		super.addLicenseFields(buf);
		buf.append("\t<Field name=\"expiration period\" value=\"")
		   .append(m_expirationPeriod.getDays()).append("\" />\n");
        if (m_maxLicensesPerUser != DEFAULT_MAX_LICENSES_PER_USER) {
            buf.append("\t<Field name=\"maximum licenses per user\" value=\"")
               .append(m_maxLicensesPerUser).append("\" />\n");
        }
        buf.append("\t<KeyPair>\n")
		   .append("\t\t<modulus>").append(m_encryptedModulus).append("</modulus>\n")
		   .append("\t\t<public-exponent>").append(m_encryptedPublicExponent).append("</public-exponent>\n")
		   .append("\t\t<private-exponent>").append(m_encryptedPrivateExponent).append("</private-exponent>\n")
		   .append("\t</KeyPair>\n");
	}

	/**
	 *
	 * @return the key pair that is associated with this master license.
	 */
	public KeyPair getKeyPair() {
		return m_keyPair;
	}

	/**
	 *
	 * @return the expiration period of this master license
	 */
	public Period getExpirationPeriod() {
		return m_expirationPeriod;
	}

	/**
	 *
	 * @return the maximum number of licenses per user.
	 */
	public int getMaximumLicensesPerUser() {
		return m_maxLicensesPerUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getHashString() {
		return super.getHashString() + "+" + m_expirationPeriod.getDays() + "+"
				+ m_encryptedModulus + "+" + m_encryptedPrivateExponent + "+"
				+ m_encryptedPublicExponent + "+" + m_maxLicensesPerUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + m_encryptedPrivateExponent.hashCode();
		result = prime * result + m_encryptedPublicExponent.hashCode();
		result = prime * result + m_encryptedModulus.hashCode();
		result = prime * result + m_expirationPeriod.hashCode();
		result = prime * result + (m_maxLicensesPerUser);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MasterLicense other = (MasterLicense) obj;
		if (Objects.equals(m_encryptedPrivateExponent, other.m_encryptedPrivateExponent)
				&& Objects.equals(m_encryptedPublicExponent, other.m_encryptedPublicExponent)
				&& Objects.equals(m_encryptedModulus, other.m_encryptedModulus)
				&& Objects.equals(m_expirationPeriod, other.m_expirationPeriod)
				&& m_maxLicensesPerUser == other.m_maxLicensesPerUser) {
			return true;
		}
		return false;
	}

	/**
	 * @param licenseType the {@link LicenseTypes} of the master license
	 * @param company the name of the company associated with the master license
	 * @param customer the name of the customer associated with the master license
	 * @param keyPair the {@link KeyPair} to be defined for the master license
	 * @return new {@link MasterLicenseBuilder} to build a new {@link MasterLicense}.
	 */
	public static MasterLicenseBuilder builder(final LicenseTypes licenseType, final String company, final String customer, final KeyPair keyPair) {
		return new MasterLicenseBuilder(licenseType, company, customer, keyPair);
	}


}
