/*
 * Restricts a license to AWS hosts whose product-codes metadata ends with one of the stored keys.
 * The parent's checkHost first verifies the signed identity document and the private IP, and only
 * after those pass does checkHostInternal read meta-data/product-codes and test each key against
 * it.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks if the host is among the provided product codes. Requires the application is running on an AWS instance to
 * verify the product code.
 */
public class HostAWSProductCodes extends AbstractAWSHostIdentifier {
    private static final Logger LOGGER = Logger
            .getLogger(HostAWSProductCodes.class.getName());
    public static final HostIdentifierFactory<HostAWSProductCodes> FACTORY =
            new HostIdentifierFactory<>(HostAWSProductCodes.class, keys -> new HostAWSProductCodes(keys),
                    "aws product codes", "AWS Product Codes");


    HostAWSProductCodes(final String... productCodes) {
        super(productCodes);
    }

    @Override
    public HostIdentifierFactory<HostAWSProductCodes> getFactory() {
        return FACTORY;
    }

    @Override
    protected boolean checkHostInternal() {
        final String hostProdCode;
        try {
            hostProdCode = new String(getInstanceData("meta-data/product-codes"), "US-ASCII");
            // Suffix test on the whole response body: key "xyz" passes for body "abcxyz", but
            // fails if any other text follows it.
            return getKeys().stream().anyMatch(productCode -> hostProdCode.endsWith(productCode));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,
                "Product Code of the host cannot be accessed for the license check: " + e.getMessage(), e);
            // An unreachable endpoint or non-200 response is logged and treated as no match.
            return false;
        }
    }

}
