/* Stand-in for the host platform's Encrypter (not the real product): AES-GCM with a key derived from a string. */
package org.knime.core.util.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES-256 in GCM mode. The key is the SHA-256 hash of the given key string. The output is
 * Base64 of a random 12-byte IV followed by the ciphertext and its 16-byte tag, so each encryption of the same text
 * differs, and altered text fails to decrypt.
 */
public class Encrypter implements IEncrypter {

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey m_key;

    private final Cipher m_cipher;

    /**
     * @param key the text the key is derived from
     * @throws NoSuchAlgorithmException if SHA-256 or AES is not available
     * @throws NoSuchPaddingException if the cipher is not available
     * @throws InvalidKeySpecException never here; kept for callers that expect it
     */
    public Encrypter(final String key) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeySpecException {
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        m_key = new SecretKeySpec(hash, "AES");
        m_cipher = Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override
    public synchronized String encrypt(final String data)
        throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        if (data == null) {
            return null;
        }
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        m_cipher.init(Cipher.ENCRYPT_MODE, m_key, new GCMParameterSpec(TAG_BITS, iv));
        final byte[] enc = m_cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        final byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    @Override
    public synchronized String decrypt(final String data) throws InvalidKeyException, BadPaddingException,
        IllegalBlockSizeException, InvalidAlgorithmParameterException, IOException {
        if (data == null || data.isEmpty()) {
            return data;
        }
        final byte[] in;
        try {
            in = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Not encrypted text: " + ex.getMessage(), ex);
        }
        if (in.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IOException("Encrypted text is too short");
        }
        m_cipher.init(Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        final byte[] dec = m_cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(dec, StandardCharsets.UTF_8);
    }
}
