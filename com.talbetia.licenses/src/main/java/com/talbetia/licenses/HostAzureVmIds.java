/*
 * Binds a license to specific Azure VMs. After the base class finds a private IP shared with the
 * host, checkHostInternal fetches the /compute metadata and accepts the host only if its vmId
 * equals one of the keys. A metadata read failure is logged and treated as no match.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the ids associated with the running azure VM (retrieved over the meta-data API) against the allowed ones
 * (stored in this object).
 *
 */
public class HostAzureVmIds extends AbstractAzureHostIdentifier {

    private static final Logger LOGGER = Logger.getLogger(HostAzureVmIds.class.getName());

    public static final HostIdentifierFactory<HostAzureVmIds> FACTORY = new HostIdentifierFactory<>( //
        HostAzureVmIds.class, HostAzureVmIds::new, //
        "azure vm ids", "Azure VM IDs");

    HostAzureVmIds(final String... instanceIDs) {
        super(instanceIDs);
    }

    @Override
    public HostIdentifierFactory<HostAzureVmIds> getFactory() {
        return FACTORY;
    }

    @Override
    protected boolean checkHostInternal() {
        try {
            final String vmId = getInstanceData("/compute").getString("vmId");
            // List.contains uses equals, so the vmId must match a key exactly, unlike the suffix
            // test on AWS instance IDs.
            return getKeys().contains(vmId);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e,
                () -> "Instance data of the host cannot be accessed for the license check: " + e.getMessage());
            return false;
        }
    }
}
