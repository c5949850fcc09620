/*
 * Restricts a license to AWS hosts whose instance id ends with one of the stored keys. The
 * inherited checkHost first verifies the signed instance identity document and the private IP, and
 * only when those pass calls checkHostInternal, which fetches meta-data/instance-id and compares
 * it to the keys.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks if the host is among the provided instance ids. Requires the application is running on an AWS instance to
 * verify the instance ID.
 */
public class HostAWSInstanceIDs extends AbstractAWSHostIdentifier {
    private static final Logger LOGGER = Logger
            .getLogger(HostAWSInstanceIDs.class.getName());
    public static final HostIdentifierFactory<HostAWSInstanceIDs> FACTORY =
            new HostIdentifierFactory<>(HostAWSInstanceIDs.class, keys -> new HostAWSInstanceIDs(keys),
                    "aws instance ids", "AWS Instance IDs");


    HostAWSInstanceIDs(final String... instanceIDs) {
        super(instanceIDs);
    }

    @Override
    public HostIdentifierFactory<HostAWSInstanceIDs> getFactory() {
        return FACTORY;
    }

    @Override
    protected boolean checkHostInternal() {
        final String hostInstanceID;
        try {
            hostInstanceID = new String(getInstanceData("meta-data/instance-id"), "US-ASCII");
            // Suffix match: key "abc" accepts a fetched id "i-0abc" as well as an exact "abc".
            return getKeys().stream().anyMatch(instanceid -> hostInstanceID.endsWith(instanceid));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,
                "Instance ID of the host cannot be accessed for the license check: " + e.getMessage(), e);
            // Any IOException, including a non-200 metadata response, fails the check instead of
            // propagating.
            return false;
        }
    }

}
