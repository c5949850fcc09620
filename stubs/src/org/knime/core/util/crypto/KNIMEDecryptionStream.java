/* Stand-in for the host platform's decryption stream (not the real product): only the licence-checking public key. */
package org.knime.core.util.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Holds the public key against which licence signatures are checked.
 */
public final class KNIMEDecryptionStream {

    /**
     * A 2048-bit RSA public key (X.509 encoding, Base64). It was generated for these stand-ins and its private half
     * was discarded at once and exists nowhere, so no licence signature verifies against it.
     */
    private static final String DEFAULT_PUBLIC_KEY_X509 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtmYD76jF+H2NU1+tK5+5TagGblC7oTXVQA6gFOmNxK7g6A8aBGEzzx/D"
            + "RORhURSHB7uIRxGtwby+X1YzrY6FmfCNRByX85gHs14LP3wCPdT75pY3JhZImi7cc+RIvWMEwH+M2EGKBaXYcpwVNbuwDtLYA+5J"
            + "Lty85FE/nu0MjMBStoURluFykXYMOytYLHN7zT4ZtzFDNiiKX1Yn+roLJAno+vXFnvvmYPeLFhnpx3/YgvpvT8dfCm68ySA51GCS"
            + "H+uDBWybk6tmWgONXWHIEsRVqd/Ax6rFGVQfLWMpBUQVlNkhuvQl8J0ZT1WmtrWIvpQluOgWRZmtk7027s1IewIDAQAB";

    /** The public key for checking licence signatures. */
    public static final RSAPublicKey DEFAULT_PUBLIC_KEY = decode(DEFAULT_PUBLIC_KEY_X509);

    private KNIMEDecryptionStream() {
    }

    private static RSAPublicKey decode(final String base64) {
        try {
            return (RSAPublicKey)KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
}
