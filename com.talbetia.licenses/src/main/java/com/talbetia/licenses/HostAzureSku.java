/*
 * Binds a license to Azure VMs by SKU. The base class first requires a private IP shared with the
 * host; then checkHostInternal reads the /compute metadata. It requires the publisher to be
 * "knime" and accepts the host only when the sku is one of the keys. An IOException while reading
 * the metadata is logged and counts as a failed check.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;

/**
 * Checks the SKU of the running azure VM (retrieved over the meta-data API) against the allowed ones
 * (stored in this object).
 *
 */
public class HostAzureSku extends AbstractAzureHostIdentifier {

    private static final Logger LOGGER = Logger.getLogger(HostAzureSku.class.getName());

    public static final HostIdentifierFactory<HostAzureSku> FACTORY = new HostIdentifierFactory<>( //
        HostAzureSku.class, HostAzureSku::new, //
        "azure sku", "Azure SKU");

    HostAzureSku(final String... skuNames) {
        super(skuNames);
    }

    @Override
    public HostIdentifierFactory<HostAzureSku> getFactory() {
        return FACTORY;
    }

    @Override
    protected boolean checkHostInternal() {
        try {
            final JsonObject compute = getInstanceData("/compute");
            if (!"knime".equals(compute.getString("publisher"))) {
                return false;
            }
            final String sku = compute.getString("sku");
            // Exact, case-sensitive match against the trimmed keys: keys ["a","b"] accept sku "b"
            // but not "B".
            return getKeys().contains(sku);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e,
                () -> "Instance data of the host cannot be accessed for the license check: " + e.getMessage());
            return false;
        }
    }
}
