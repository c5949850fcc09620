// Stand-in for the vendor's server client (not the real product): asks a licence server over HTTP
// which licence types it offers and for licences of given types.
package com.talbetia.enterprise.server.rest.client.licenses;

import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Client for a licence server. Paths below the REST address:
 * <ul>
 * <li><code>GET v4/licenses</code>: a JSON array of objects with the field <code>licenseType</code>;</li>
 * <li><code>POST v4/licenses/checkout?type=T1&amp;type=T2</code> with the request as a JSON object
 * (<code>instanceID</code>, <code>user</code>, <code>macAddresses</code>): a JSON array of licence
 * strings.</li>
 * </ul>
 * Any answer other than 200 becomes an IOException whose message is the answer's text and status.
 */
public class LicenseClient {

    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 30000;

    private final URI m_restAddress;

    /**
     * @param restAddress the REST address of the licence server
     * @throws InstantiationException declared for the callers; never thrown here
     * @throws IllegalAccessException declared for the callers; never thrown here
     */
    public LicenseClient(final URI restAddress) throws InstantiationException, IllegalAccessException {
        m_restAddress = restAddress;
    }

    /**
     * @return the licence types that the server offers, in the server's order
     * @throws IOException if the server cannot be reached or refuses
     */
    public List<MasterLicenseInfo> listAvailableLicenses() throws IOException {
        final HttpURLConnection con = open("v4/licenses", "GET");
        final List<MasterLicenseInfo> result = new ArrayList<>();
        try {
            for (final JsonValue value : readArray(con)) {
                result.add(new MasterLicenseInfo(((JsonObject)value).getString("licenseType")));
            }
        } catch (JsonException | ClassCastException | NullPointerException ex) {
            throw new IOException("Unexpected answer from " + con.getURL() + ": " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * @param licenseTypes the licence types wanted
     * @param request the requesting user and host
     * @return the licences that the server hands out
     * @throws IOException if the server cannot be reached or refuses
     */
    public List<String> checkoutLicenses(final Collection<String> licenseTypes, final LicenseRequest request)
            throws IOException {
        final StringBuilder path = new StringBuilder("v4/licenses/checkout");
        char separator = '?';
        for (final String type : licenseTypes) {
            path.append(separator).append("type=").append(URLEncoder.encode(type, StandardCharsets.UTF_8));
            separator = '&';
        }

        final JsonObjectBuilder body = Json.createObjectBuilder();
        addString(body, "instanceID", request.getInstanceID());
        addString(body, "user", request.getUser());
        final JsonArrayBuilder macs = Json.createArrayBuilder();
        request.getMacAddresses().forEach(macs::add);
        body.add("macAddresses", macs);

        final HttpURLConnection con = open(path.toString(), "POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.build().toString().getBytes(StandardCharsets.UTF_8));
        }

        final List<String> result = new ArrayList<>();
        try {
            final JsonArray licenses = readArray(con);
            for (int i = 0; i < licenses.size(); i++) {
                result.add(licenses.getString(i));
            }
        } catch (JsonException | ClassCastException ex) {
            throw new IOException("Unexpected answer from " + con.getURL() + ": " + ex.getMessage(), ex);
        }
        return result;
    }

    private static void addString(final JsonObjectBuilder object, final String name, final String value) {
        if (value == null) {
            object.addNull(name);
        } else {
            object.add(name, value);
        }
    }

    private HttpURLConnection open(final String path, final String method) throws IOException {
        String base = m_restAddress.toString();
        if (!base.endsWith("/")) {
            base += "/";
        }
        final URLConnection con;
        try {
            con = URI.create(base).resolve(path).toURL().openConnection();
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid license server address '" + m_restAddress + "': " + ex.getMessage(), ex);
        }
        if (!(con instanceof HttpURLConnection)) {
            throw new IOException("License server address '" + m_restAddress + "' is not an HTTP address");
        }
        final HttpURLConnection http = (HttpURLConnection)con;
        http.setRequestMethod(method);
        http.setRequestProperty("Accept", "application/json");
        http.setConnectTimeout(CONNECT_TIMEOUT);
        http.setReadTimeout(READ_TIMEOUT);
        return http;
    }

    /** Reads a 200 answer as a JSON array; any other status becomes an IOException. */
    private static JsonArray readArray(final HttpURLConnection con) throws IOException {
        final int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            String text = "";
            try (InputStream err = con.getErrorStream()) {
                if (err != null) {
                    text = new String(err.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
            if (text.isEmpty()) {
                text = con.getResponseMessage();
            }
            throw new IOException(text + " (HTTP " + status + " from " + con.getURL() + ")");
        }
        final String body;
        try (InputStream in = con.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (JsonReader reader = Json.createReader(new StringReader(body))) {
            return reader.readArray();
        }
    }
}
