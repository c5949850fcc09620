// Local stand-in server (not the real product): a store that refuses an empty login or password
// and otherwise answers that the user has no licences.
package standin.servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers <code>GET .../v1/licenses</code> below any address (e.g. <code>http://127.0.0.1:PORT/rest</code>):
 * 403 unless the request carries basic authentication with a non-empty login and password,
 * otherwise 200 with the JSON of {@link #licensesFor(String)}.
 */
public class StoreStandIn extends StandInServer {

    /**
     * @param login the authenticated login
     * @return the JSON array of the login's licences; here always none: <code>[]</code>
     */
    protected String licensesFor(final String login) {
        return "[]";
    }

    @Override
    final void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!path.endsWith("/v1/licenses")) {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method not allowed: " + exchange.getRequestMethod());
            return;
        }
        final String login = login(exchange.getRequestHeaders().getFirst("Authorization"));
        if (login == null) {
            send(exchange, 403, "text/plain", "Login and password are required.");
            return;
        }
        send(exchange, 200, "application/json", licensesFor(login));
    }

    /** The login of a basic authorization header, or null if it lacks a login or a password. */
    private static String login(final String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        final String credentials;
        try {
            credentials =
                new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        final int colon = credentials.indexOf(':');
        if (colon <= 0 || colon == credentials.length() - 1) {
            return null;
        }
        return credentials.substring(0, colon);
    }
}
