/* Stand-in for the host platform's NoEncrypter (not the real product): leaves text as it is. */
package org.knime.core.util.crypto;

/**
 * An {@link IEncrypter} that does not encrypt.
 */
public class NoEncrypter implements IEncrypter {

    /** @return data unchanged */
    @Override
    public String encrypt(final String data) {
        return data;
    }

    /** @return data unchanged */
    @Override
    public String decrypt(final String data) {
        return data;
    }
}
