// Local stand-in server (not the real product): a licence server that lists the licence types it
// was started with and refuses every checkout.
package standin.servers;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers, below any REST address (e.g. <code>http://127.0.0.1:PORT/rest</code>):
 * <ul>
 * <li><code>GET .../v4/licenses</code>: 200, <code>[{"licenseType":"T1"},...]</code>;</li>
 * <li><code>POST .../v4/licenses/checkout?type=T1&amp;type=T2</code>: always 403, text
 * "No license available for T1, T2".</li>
 * </ul>
 */
public class LicenseServerStandIn extends StandInServer {

    private final List<String> m_licenseTypes;

    /**
     * @param licenseTypes the licence types to list
     */
    public LicenseServerStandIn(final Collection<String> licenseTypes) {
        m_licenseTypes = List.copyOf(licenseTypes);
    }

    @Override
    final void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        if (path.endsWith("/v4/licenses")) {
            if (!"GET".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed: " + method);
                return;
            }
            final String body = m_licenseTypes.stream().map(t -> "{\"licenseType\":" + json(t) + "}")
                .collect(Collectors.joining(",", "[", "]"));
            send(exchange, 200, "application/json", body);
        } else if (path.endsWith("/v4/licenses/checkout")) {
            if (!"POST".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed: " + method);
                return;
            }
            final List<String> types = queryValues(exchange, "type");
            send(exchange, 403, "text/plain",
                "No license available" + (types.isEmpty() ? "" : " for " + String.join(", ", types)));
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }
}
