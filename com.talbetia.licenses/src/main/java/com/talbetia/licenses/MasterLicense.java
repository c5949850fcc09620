/*
 * Represents a master license that carries an RSA key pair, an expiration period and a per-user
 * license cap, read either from an XML element or from a MasterLicenseBuilder. The XML constructor
 * decrypts three Base64 strings into the modulus and exponents and rebuilds both keys. The builder
 * constructor instead encrypts the key pair's numbers with a caller-supplied RSA private key.
 * addLicenseFields, getHashString, equals and hashCode all use the stored ciphertext strings
 * rather than the keys, so equality also requires identical ciphertext. encrypt prefixes every
 * chunk with random salt digits, and decrypt strips them again.
 */
package com.talbetia.licenses;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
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

public class MasterLicense extends License {

	private final KeyPair m_keyPair;

	/**
	 * Base64 ciphertexts of the decimal text of the modulus and exponents; serialization and
	 * hashing reuse exactly this text, produced or read once.
	 */
	private final String m_encryptedModulus, m_encryptedPrivateExponent, m_encryptedPublicExponent;

	private final Period m_expirationPeriod;

	private final int m_maxLicensesPerUser;

	static final Period DEFAULT_EXPIRATION_PERIOD = Period.ofDays(14);

	static final int DEFAULT_MAX_LICENSES_PER_USER = 3;
	
	/**
	 * Count of random ASCII digit bytes put before each plaintext chunk in encrypt; decrypt drops
	 * this many bytes from every decrypted block.
	 */
	private static final int SALT_SIZE = 8;

	/* Reads a master license from its XML element */
	MasterLicense(final Element licenseNode) throws NoSuchAlgorithmException, InvalidKeySpecException, //
			XPathExpressionException, NoSuchPaddingException, InvalidKeyException, //
			IllegalBlockSizeException, BadPaddingException {
		super(licenseNode);

		final XPath xpath = XPathFactory.newInstance().newXPath();

		// A missing KeyPair element falls through to the IllegalArgumentException in the else
		// branch.
		final Element keyPair = (Element) xpath.evaluate("KeyPair", licenseNode, XPathConstants.NODE);
		if (keyPair != null) {
			m_encryptedModulus = xpath.evaluate("modulus", keyPair);
			m_encryptedPrivateExponent = xpath.evaluate("private-exponent", keyPair);
			m_encryptedPublicExponent = xpath.evaluate("public-exponent", keyPair);

			BigInteger modulus, privateExponent, publicExponent;

			// decrypt yields decimal text such as "65537", which BigInteger parses; non-numeric
			// text raises NumberFormatException.
			modulus = new BigInteger(decrypt(m_encryptedModulus));
			privateExponent = new BigInteger(decrypt(m_encryptedPrivateExponent));
			publicExponent = new BigInteger(decrypt(m_encryptedPublicExponent));

			/* Create the public and private keys */
			KeyFactory keyFactory = KeyFactory.getInstance("rsa");

			RSAPrivateKeySpec rsaPrivSpec = new RSAPrivateKeySpec(modulus, privateExponent);
			PrivateKey privKey = keyFactory.generatePrivate(rsaPrivSpec);

			RSAPublicKeySpec rsaPubSpec = new RSAPublicKeySpec(modulus, publicExponent);
			PublicKey pubKey = keyFactory.generatePublic(rsaPubSpec);

			m_keyPair = new KeyPair(pubKey, privKey);

			// An absent or empty field gives the 14-day default; otherwise the value is a day
			// count, so "30" becomes Period.ofDays(30).
			String s = xpath.evaluate("Field[@name = 'expiration period']/@value", licenseNode);
			m_expirationPeriod = StringUtils.isEmpty(s) ? DEFAULT_EXPIRATION_PERIOD : Period.ofDays(Integer.parseInt(s));

			s = xpath.evaluate("Field[@name = 'maximum licenses per user']/@value", licenseNode);
			// Same fallback as above: no field means the default of 3.
			m_maxLicensesPerUser = StringUtils.isEmpty(s) ? DEFAULT_MAX_LICENSES_PER_USER : Integer.parseInt(s);

		} else {
			throw new IllegalArgumentException("Given master license does not include a key pair");
		}
	}

	MasterLicense(final MasterLicenseBuilder builder, final RSAPrivateKey privateKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, ShortBufferException {
		super(builder);
		m_keyPair = builder.m_keyPair;

		// The private key argument encrypts, while the builder's key pair only supplies the
		// numbers, each turned into its decimal string first.
		m_encryptedModulus = encrypt(
				  ((RSAPublicKey) m_keyPair.getPublic()).getModulus().toString(),
				  privateKey);

		m_encryptedPrivateExponent = encrypt(
				  ((RSAPrivateKey) m_keyPair.getPrivate()).getPrivateExponent().toString(),
				  privateKey);

		m_encryptedPublicExponent = encrypt(
				  ((RSAPublicKey) m_keyPair.getPublic()).getPublicExponent().toString(),
				  privateKey);

		m_expirationPeriod = builder.m_expirationPeriod;
		m_maxLicensesPerUser = builder.m_maxLicensesPerUser;
	}

	private static final Random RAND = new SecureRandom();

	// For internal use only
	private static String encrypt(final String s, final RSAPrivateKey privKey) throws IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			ShortBufferException {
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privKey);
		// keySize is in bytes, so a 2048-bit modulus gives 256 and maxBlockSize 256 - 11 - 8 =
		// 237. Here 11 is the PKCS#1 v1.5 padding overhead and 8 is the salt.
		final int keySize = privKey.getModulus().bitLength() / 8;
		final int maxBlockSize = keySize - 11 - SALT_SIZE;
		// optimal buffer size is the maximum, but we cannot predict for sure. We'll just make sure the buffer is big enough.
		ByteBuffer out = ByteBuffer.allocate( (s.length() / maxBlockSize + 1) * keySize);
		for (int i = 0; i < s.length(); i += maxBlockSize) {
			// Chunks are cut by character count; the decimal strings passed in are ASCII, so
			// characters equal UTF-8 bytes.
			int stop = Math.min(s.length(), i + maxBlockSize);
			ByteBuffer in = ByteBuffer.allocate( stop - i + SALT_SIZE);
			// Salt bytes are the digits '0' to '9' drawn from the shared SecureRandom.
			for (int j = 0; j < SALT_SIZE; j++)
				in.put( (byte) ('0' + RAND.nextInt(10)));
			in.put(s.substring(i,stop).getBytes(StandardCharsets.UTF_8));
			// Rewind so doFinal reads the chunk from position 0 instead of from the end left by
			// put.
			in.rewind();
			cipher.doFinal(in,out);
		}
		return Base64.getEncoder().encodeToString( out.array() );
	}

	private static String decrypt(final String s) throws IllegalBlockSizeException, BadPaddingException,
	InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Decryption uses the default public key of KNIMEDecryptionStream, so only text encrypted
		// with its matching private key decodes.
		cipher.init(Cipher.DECRYPT_MODE, KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY);
		final int keySize = KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY.getModulus().bitLength() / 8;
		byte[] enc = Base64.getDecoder().decode(s);
		// Sized by the Base64 text length, which exceeds the decoded byte count; the unused zero
		// tail is removed by trim at the end.
		ByteBuffer buf = ByteBuffer.allocate(s.length());
		for (int i = 0; i < enc.length; i += keySize) {
			// Each keySize-byte block is decrypted on its own, and its leading SALT_SIZE salt
			// bytes are skipped.
			byte[] dec = cipher.doFinal(enc, i, keySize);
			buf.put(dec, SALT_SIZE, dec.length - SALT_SIZE );
		}
		return new String(buf.array(), StandardCharsets.UTF_8).trim();
	}

	@Override
	protected void addLicenseFields(final StringBuilder buf) {
		super.addLicenseFields(buf);
		// Written as a day count to match the reader's Period.ofDays.
		buf.append("\t<Field name=\"expiration period\" value=\"").append(m_expirationPeriod.getDays())
				.append("\" />\n");
		// The cap is omitted when it equals the default; the reader restores the default when the
		// field is absent.
		if (m_maxLicensesPerUser != DEFAULT_MAX_LICENSES_PER_USER) {
			buf.append("\t<Field name=\"maximum licenses per user\" value=\"").append(m_maxLicensesPerUser)
					.append("\" />\n");
		}
		buf.append("\t<KeyPair>\n");
		buf.append("\t\t<modulus>").append(m_encryptedModulus).append("</modulus>\n");
		buf.append("\t\t<public-exponent>").append(m_encryptedPublicExponent).append("</public-exponent>\n");
		buf.append("\t\t<private-exponent>").append(m_encryptedPrivateExponent).append("</private-exponent>\n");
		buf.append("\t</KeyPair>\n");
	}

	/**
	 * @return generated key pair
	 */
	public KeyPair getKeyPair() {
		return m_keyPair;
	}

	/**
	 * @return expiration period for generated licenses
	 */
	public Period getExpirationPeriod() {
		return m_expirationPeriod;
	}

	/**
	 * @return maximum number of licenses per user
	 */
	public int getMaximumLicensesPerUser() {
		return m_maxLicensesPerUser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getHashString() {
		// Extends the parent hash string with '+'-joined fields; String.valueOf turns a null
		// parent value into "null".
		return new StringBuilder(String.valueOf(super.getHashString())) //
				.append("+").append(m_expirationPeriod.getDays()) //
				.append("+").append(m_encryptedModulus) //
				.append("+").append(m_encryptedPrivateExponent) //
				.append("+").append(m_encryptedPublicExponent) //
				.append("+").append(m_maxLicensesPerUser) //
				.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the same fields that equals compares, keeping hashCode consistent with it.
		int result = super.hashCode();
		result = prime * result + m_encryptedPrivateExponent.hashCode();
		result = prime * result + m_encryptedPublicExponent.hashCode();
		result = prime * result + m_encryptedModulus.hashCode();
		result = prime * result + m_expirationPeriod.hashCode();
		result = prime * result + m_maxLicensesPerUser;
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
		// Requires the exact same class, so a subclass instance never equals a MasterLicense.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MasterLicense other = (MasterLicense) obj;
		if (Objects.equals(m_encryptedPrivateExponent, other.m_encryptedPrivateExponent) && //
				Objects.equals(m_encryptedPublicExponent, other.m_encryptedPublicExponent) && //
				Objects.equals(m_encryptedModulus, other.m_encryptedModulus) && //
				Objects.equals(m_expirationPeriod, other.m_expirationPeriod) && //
				m_maxLicensesPerUser == other.m_maxLicensesPerUser) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Entry point for new master licenses; the builder's build method encrypts and signs.
	 */
	public static MasterLicenseBuilder builder(LicenseTypes licenseType, String company, String customer, KeyPair keyPair) {
		return new MasterLicenseBuilder(licenseType, company, customer, keyPair);
	}
}
