// Local stand-in servers (not the real product): starts the licence server, store and cloud
// metadata stand-ins on 127.0.0.1 until the process is stopped.
package standin.servers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line entry of the three stand-in servers.
 */
public final class StandInServers {

    private static final List<String> OPTIONS = List.of("--license-port", "--license-types", "--store-port",
        "--metadata-port", "--private-ip", "--aws-instance-id", "--aws-product-codes", "--azure-vm-id",
        "--azure-publisher", "--azure-sku");

    private StandInServers() {
    }

    /**
     * Arguments, each optional (ports default to 0, a free port; lists are comma-separated):
     * <code>--license-port N --license-types T1,T2 --store-port N --metadata-port N --private-ip IP
     * --aws-instance-id ID --aws-product-codes C1,C2 --azure-vm-id ID --azure-publisher P --azure-sku S</code>
     *
     * @param args the arguments
     * @throws IOException if a port cannot be bound
     */
    public static void main(final String[] args) throws IOException {
        final Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 >= args.length) {
                System.err.println("Usage: StandInServers [OPTION VALUE]...\nOptions: " + String.join(" ", OPTIONS));
                System.exit(2);
            }
            options.put(args[i], args[i + 1]);
        }

        final LicenseServerStandIn licenseServer = new LicenseServerStandIn(list(options.get("--license-types")));
        final StoreStandIn store = new StoreStandIn();
        final CloudMetadataStandIn metadata = new CloudMetadataStandIn(options.get("--private-ip"),
            options.get("--aws-instance-id"), list(options.get("--aws-product-codes")), options.get("--azure-vm-id"),
            options.get("--azure-publisher"), options.get("--azure-sku"));

        licenseServer.start(port(options.get("--license-port")));
        store.start(port(options.get("--store-port")));
        metadata.start(port(options.get("--metadata-port")));

        System.out.println("License server: " + licenseServer.getAddress() + "/rest");
        System.out.println("Store: " + store.getAddress()
            + "/rest (-Dcom.talbetia.store.server=" + store.getAddress() + "/rest)");
        System.out.println("Cloud metadata: " + metadata.getAddress()
            + " (-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=" + metadata.getAddress() + ")");
    }

    private static int port(final String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static List<String> list(final String value) {
        final List<String> result = new ArrayList<>();
        if (value != null) {
            Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        }
        return result;
    }
}
