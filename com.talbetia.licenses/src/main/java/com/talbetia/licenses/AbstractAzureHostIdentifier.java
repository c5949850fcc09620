package com.talbetia.licenses;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.knime.core.util.HostUtils;

/**
 * Host identifier class intended to bind a license to an Azure VM, using the instance meta-data API.
 */
public abstract class AbstractAzureHostIdentifier extends HostIdentifier {

    private static final Logger LOGGER = Logger.getLogger(AbstractAzureHostIdentifier.class.getName());

    AbstractAzureHostIdentifier(final String... keys) {
        super(keys);
    }

    /**
     * Passes only if at least one private IPv4 address reported by the metadata service is also a
     * local address and the subclass check agrees. An IOException while querying counts as a
     * failed check and is not passed to the caller.
     */
    @Override
    public boolean checkHost() {
        try {
            final Set<String> hostIPs = HostUtils.determineHostIPs().stream().map(InetAddress::getHostAddress)
                .collect(Collectors.toSet());
            final Set<String> commonIPs = extractPrivateIPs(getInstanceData("/network"));
            // After retainAll, only addresses that are both reported for the VM and present
            // locally remain.
            commonIPs.retainAll(hostIPs);
            if (commonIPs.isEmpty() || !checkHostInternal()) {
                return false;
            }
        } catch (final IOException ex) {
            LOGGER.log(Level.SEVERE, ex, () -> "Instance data of the host cannot be accessed for the license check: "
                    + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Expects interface[].ipv4.ipaddress[].ipaddress. A missing key or another JSON shape raises a
     * runtime exception, which the IOException handler in checkHost does not catch.
     */
    private static Set<String> extractPrivateIPs(final JsonObject network) {
        return network.getJsonArray("interface").stream()
            .flatMap(iface -> ((JsonObject)iface).getJsonObject("ipv4").getJsonArray("ipaddress").stream())
            .map(ip -> ((JsonObject)ip).getString("ipaddress")).collect(Collectors.toSet());
    }

    /**
     * @return <code>true</code> if this host info does match the one passes, <code>false</code> otherwise
     */
    protected abstract boolean checkHostInternal();

    /**
     * @param path the sub path of the url
     * @return the json object returned by the http get request
     */
    protected JsonObject getInstanceData(final String path) throws IOException {
        // Link-local instance metadata endpoint, unless the com.talbetia.azure.metadata system
        // property names another base address. The service requires the "Metadata: true" header,
        // and the 2000 ms connect timeout limits the wait on hosts where the endpoint is absent.
        final URL url = new URL(System.getProperty("com.talbetia.azure.metadata", "http://169.254.169.254")
            + "/metadata/instance" + path + "?api-version=2017-03-01");
        final HttpURLConnection con = getConnection(url);
        con.setRequestProperty("Metadata", "true");
        con.setConnectTimeout(2000);

        // Only a 200 response body is parsed. Any other status becomes an IOException carrying the
        // code and message.
        final int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (JsonReader reader = Json.createReader(con.getInputStream())) {
                return reader.readObject();
            }
        } else {
            throw new IOException(url + " cannot be accessed for the license check. Response code: " + responseCode
                + " (" + con.getResponseMessage() + ")");
        }
    }

    /**
     * A separate method, so a subclass in this package can supply a different connection.
     */
    HttpURLConnection getConnection(final URL url) throws IOException {
        return (HttpURLConnection)url.openConnection();
    }
}
