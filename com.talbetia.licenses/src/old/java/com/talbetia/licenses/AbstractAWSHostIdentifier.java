package com.talbetia.licenses;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.knime.core.util.HostUtils;

/**
 * Base for host identifiers that must run on an EC2 instance. The host passes only if the signed
 * instance identity document checks out, its private IP is one of this machine's addresses, and
 * the subclass check passes.
 */
public abstract class AbstractAWSHostIdentifier extends HostIdentifier {
    private static final Logger LOGGER = Logger.getLogger(AbstractAWSHostIdentifier.class.getName());

    /**
     * The AWS EC2 certificate used to verify the signature of the instance identity document.
     */
    private static final String iid_cert_latest =
         "-----BEGIN CERTIFICATE-----\n"
        +"MIIDIjCCAougAwIBAgIJAKnL4UEDMN/FMA0GCSqGSIb3DQEBBQUAMGoxCzAJBgNV\n"
        +"BAYTAlVTMRMwEQYDVQQIEwpXYXNoaW5ndG9uMRAwDgYDVQQHEwdTZWF0dGxlMRgw\n"
        +"FgYDVQQKEw9BbWF6b24uY29tIEluYy4xGjAYBgNVBAMTEWVjMi5hbWF6b25hd3Mu\n"
        +"Y29tMB4XDTE0MDYwNTE0MjgwMloXDTI0MDYwNTE0MjgwMlowajELMAkGA1UEBhMC\n"
        +"VVMxEzARBgNVBAgTCldhc2hpbmd0b24xEDAOBgNVBAcTB1NlYXR0bGUxGDAWBgNV\n"
        +"BAoTD0FtYXpvbi5jb20gSW5jLjEaMBgGA1UEAxMRZWMyLmFtYXpvbmF3cy5jb20w\n"
        +"gZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAIe9GN//SRK2knbjySG0ho3yqQM3\n"
        +"e2TDhWO8D2e8+XZqck754gFSo99AbT2RmXClambI7xsYHZFapbELC4H91ycihvrD\n"
        +"jbST1ZjkLQgga0NE1q43eS68ZeTDccScXQSNivSlzJZS8HJZjgqzBlXjZftjtdJL\n"
        +"XeE4hwvo0sD4f3j9AgMBAAGjgc8wgcwwHQYDVR0OBBYEFCXWzAgVyrbwnFncFFIs\n"
        +"77VBdlE4MIGcBgNVHSMEgZQwgZGAFCXWzAgVyrbwnFncFFIs77VBdlE4oW6kbDBq\n"
        +"MQswCQYDVQQGEwJVUzETMBEGA1UECBMKV2FzaGluZ3RvbjEQMA4GA1UEBxMHU2Vh\n"
        +"dHRsZTEYMBYGA1UEChMPQW1hem9uLmNvbSBJbmMuMRowGAYDVQQDExFlYzIuYW1h\n"
        +"em9uYXdzLmNvbYIJAKnL4UEDMN/FMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQEF\n"
        +"BQADgYEAFYcz1OgEhQBXIwIdsgCOS8vEtiJYF+j9uO6jz7VOmJqO+pRlAbRlvY8T\n"
        +"C1haGgSI/A1uZUKs/Zfnph0oEI0/hu1IIJ/SKBDtN5lvmZ/IzbOPIJWirlsllQIQ\n"
        +"7zvWbGd9c9+Rm3p04oTvhup99la7kZqevJK0QRdD/6NpCKsqP/0=\n"
        +"-----END CERTIFICATE-----";

    AbstractAWSHostIdentifier(final String... keys) {
        super(keys);
    }

    /**
     * Any failure is logged and returns false rather than throwing, so callers see a plain
     * rejection.
     */
    @Override
    public boolean checkHost() {
        // 1. validate instance id document
        final byte[] document;
        try {
            document = getInstanceData("dynamic/instance-identity/document");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Instance identity document of the host cannot be accessed: "+e.getMessage(), e);
            return false;
        }
        // if not valid: failed
        try {
            if (!validateSignature(document)) {
                LOGGER.warning("Instance identity document is not valid. Doesn't comply with the given signature.");
                return false;
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException
                | FileNotFoundException | CertificateException ex) {
            LOGGER.log(Level.SEVERE, "Instance identity document validity check failed: "+ex.getMessage(), ex);
            return false;
        }
        // 2. verify the private ip of the instance with local host addresses
        // get the private ip from the instance id
        final String privateIp;
        // The document is parsed only after its signature has been verified, so the private IP
        // read here comes from signed content. getString throws if "privateIp" is missing or not a
        // string.
        try (final JsonReader rdr = Json.createReader(new ByteArrayInputStream(document))) {
            final JsonObject data = rdr.readObject();
            privateIp = data.getString("privateIp");
        }
        // collect all local ips
        final Set<InetAddress> ips = HostUtils.determineHostIPs();
        // compare the private ip with the local ips
        final boolean match = ips.stream().anyMatch(i -> {
            // This is an exact string match against each local address's textual form, so the
            // address must be written the same way in both.
            return privateIp.equals(i.getHostAddress());
        });
        if (!match) {
            LOGGER.warning("Local ip address ("+ips+") is not the one provided by the instance identity document ("
                    +privateIp+").");
            return false;
        }

        // The subclass check runs last, so an implementation may assume the document and IP checks
        // have already passed.
        return checkHostInternal();
    }

    protected abstract boolean checkHostInternal();

    /**
     * Validates the signature of the instance id document. Throws an Exception if the signature could not be
     * validated. Returns <code>false</code> if the signature is not valid and <code>true</code> in case it is valid.
     *
     * @param doc the instance id document.
     * @return <code>true</code> in case the signature is valid.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws FileNotFoundException
     * @throws CertificateException
     */
    private boolean validateSignature(final byte[] doc)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            FileNotFoundException, CertificateException {
        // read signature retrieved from AWS
        final byte[] signatureData;
        // If the signature cannot be fetched, this returns false rather than throwing. The caller
        // then reports the document as not matching its signature.
        try {
             signatureData = getInstanceData("dynamic/instance-identity/signature");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "The signature of the host cannot be accessed for validation of the instance"
                    + " identity document: "+e.getMessage(), e);
            return false;
        }

        // the signature is base64 encoded, so it needs to be decoded first
        final byte[] signature = Base64.decodeBase64(signatureData);

        final Signature verifier = Signature.getInstance("SHA256withRSA");

        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The embedded certificate is parsed again on every call; only its public key is used.
        final X509Certificate cert =
                (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(iid_cert_latest.getBytes(Charset.forName("US-ASCII"))));
        final PublicKey publicKey = cert.getPublicKey();

        verifier.initVerify(publicKey);
        // The signature covers the raw bytes exactly as fetched, so any change to the document,
        // including whitespace, makes verification fail.
        verifier.update(doc);
        return verifier.verify(signature);
    }

    /**
     * @param resource
     *            the path to hit
     * @return the contents of the endpoint in an array of bytes.
     * @throws IOException
     *             if an IO error occurs
     */
    protected byte[] getInstanceData(final String resource) throws IOException {

        final URL url = new URL("http://169.254.169.254/latest/" + resource);


        // This is its own package-visible method so the connection can be supplied by something
        // other than URL.openConnection.
        final HttpURLConnection connection = getConnection(url);
        connection.setRequestMethod("GET");

        final int code = connection.getResponseCode();
        // Only 200 counts as success. Any other status becomes an IOException, which every caller
        // logs and turns into a failed host check.
        if (code != 200) {
            throw new IOException(resource+" cannot be accessed for the license check. Response code: "+code);
        }
        try (InputStream in = connection.getInputStream()) {
            final byte[] data = IOUtils.toByteArray(in);
            return data;
        }
    }

    HttpURLConnection getConnection(final URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
