// Local stand-in server (not the real product): cloud instance metadata for the AWS and Azure host
// checks, answered from the values given at its start.
package standin.servers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers the AWS instance metadata paths (for the AWS SDK's metadata endpoint override
 * <code>http://127.0.0.1:PORT</code>):
 * <ul>
 * <li><code>PUT /latest/api/token</code> (with header <code>X-aws-ec2-metadata-token-ttl-seconds</code>):
 * a session token; later requests may send it back in <code>X-aws-ec2-metadata-token</code>;</li>
 * <li><code>GET /latest/meta-data/instance-id</code>, <code>local-ipv4</code> (the private IP) and
 * <code>product-codes</code> (one per line) as plain text;</li>
 * </ul>
 * and the Azure ones (with header <code>Metadata: true</code> and an <code>api-version</code> query):
 * <ul>
 * <li><code>GET /metadata/instance/network</code>:
 * <code>{"interface":[{"ipv4":{"ipaddress":[{"ipaddress":"PRIVATE_IP"}]}}]}</code>;</li>
 * <li><code>GET /metadata/instance/compute</code>: <code>{"vmId":..,"publisher":..,"sku":..}</code>.</li>
 * </ul>
 * A value given as <code>null</code> (or no product codes) is not answered: 404, or a field left out.
 */
public class CloudMetadataStandIn extends StandInServer {

    private final String m_token = UUID.randomUUID().toString();

    private final String m_privateIp;

    private final Map<String, String> m_awsValues;

    private final String m_azureVmId;

    private final String m_azurePublisher;

    private final String m_azureSku;

    /**
     * @param privateIp the private IPv4 address of the instance (AWS and Azure)
     * @param awsInstanceId the AWS instance ID
     * @param awsProductCodes the AWS product codes
     * @param azureVmId the Azure VM ID
     * @param azurePublisher the publisher of the Azure VM image
     * @param azureSku the SKU of the Azure VM image
     */
    public CloudMetadataStandIn(final String privateIp, final String awsInstanceId, final List<String> awsProductCodes,
        final String azureVmId, final String azurePublisher, final String azureSku) {
        m_privateIp = privateIp;
        m_awsValues = new HashMap<>();
        m_awsValues.put("instance-id", awsInstanceId);
        m_awsValues.put("local-ipv4", privateIp);
        m_awsValues.put("product-codes",
            awsProductCodes == null || awsProductCodes.isEmpty() ? null : String.join("\n", awsProductCodes));
        m_azureVmId = azureVmId;
        m_azurePublisher = azurePublisher;
        m_azureSku = azureSku;
    }

    @Override
    final void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        if (path.equals("/latest/api/token")) {
            final String ttl = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds");
            if (!"PUT".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed: " + method);
            } else if (ttl == null) {
                send(exchange, 400, "text/plain", "Missing X-aws-ec2-metadata-token-ttl-seconds");
            } else {
                exchange.getResponseHeaders().set("X-aws-ec2-metadata-token-ttl-seconds", ttl);
                send(exchange, 200, "text/plain", m_token);
            }
        } else if (path.startsWith("/latest/meta-data/")) {
            final String token = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
            final String value = m_awsValues.get(path.substring("/latest/meta-data/".length()));
            if (!"GET".equals(method)) {
                send(exchange, 405, "text/plain", "Method not allowed: " + method);
            } else if (token != null && !token.equals(m_token)) {
                send(exchange, 401, "text/plain", "Invalid token");
            } else if (value == null) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else {
                send(exchange, 200, "text/plain", value);
            }
        } else if (path.equals("/metadata/instance/network") || path.equals("/metadata/instance/compute")) {
            if (!"GET".equals(method)) {
                send(exchange, 405, "application/json", "{\"error\":\"Method not allowed\"}");
            } else if (!"true".equals(exchange.getRequestHeaders().getFirst("Metadata"))) {
                send(exchange, 400, "application/json", "{\"error\":\"Required metadata header not specified\"}");
            } else if (queryValues(exchange, "api-version").isEmpty()) {
                send(exchange, 400, "application/json", "{\"error\":\"Required api-version query not specified\"}");
            } else if (path.endsWith("/compute")) {
                final StringBuilder body = new StringBuilder();
                appendField(body, "vmId", m_azureVmId);
                appendField(body, "publisher", m_azurePublisher);
                appendField(body, "sku", m_azureSku);
                send(exchange, 200, "application/json", "{" + body + "}");
            } else if (m_privateIp == null) {
                send(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            } else {
                send(exchange, 200, "application/json",
                    "{\"interface\":[{\"ipv4\":{\"ipaddress\":[{\"ipaddress\":" + json(m_privateIp) + "}]}}]}");
            }
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private static void appendField(final StringBuilder object, final String name, final String value) {
        if (value != null) {
            object.append(object.length() == 0 ? "" : ",").append(json(name)).append(':').append(json(value));
        }
    }
}
