/* Stand-in for the host platform's IEncrypter (not the real product). */
package org.knime.core.util.crypto;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts strings into strings and back.
 */
public interface IEncrypter {

    /**
     * @param data the text to encrypt, may be null
     * @return the encrypted text (null for null)
     * @throws InvalidKeyException if the key is not usable
     * @throws BadPaddingException if encryption fails
     * @throws IllegalBlockSizeException if encryption fails
     * @throws InvalidAlgorithmParameterException if encryption fails
     */
    String encrypt(String data)
        throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;

    /**
     * @param data text made by {@link #encrypt(String)}, may be null or empty
     * @return the decrypted text (null for null, "" for "")
     * @throws InvalidKeyException if the key is not usable
     * @throws BadPaddingException if the text was not encrypted with this key or was altered
     * @throws IllegalBlockSizeException if decryption fails
     * @throws InvalidAlgorithmParameterException if decryption fails
     * @throws IOException if the text is not encrypted text at all
     */
    String decrypt(String data) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
        InvalidAlgorithmParameterException, IOException;
}
