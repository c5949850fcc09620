package com.talbetia.licenses;

import java.util.List;

/**
 * Host identifier class intended to bind a KNIME AE license to an AWS machine.
 * On AWS no locally determinable identifier is available, we instead check the product codes
 * obtained from the AWS meta data.
 *
 */
public class HostAWSProductCodes extends AbstractAWSHostIdentifier {


    public static final HostIdentifierFactory<HostAWSProductCodes> FACTORY = //
        new HostIdentifierFactory<>(HostAWSProductCodes.class, HostAWSProductCodes::new, //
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
        final List<String> productCodes = AWSDetailProvider.getInstance().getProductCodes();
        // Passes if any configured code appears among the instance's product codes. Comparison is
        // exact and case-sensitive. A null list, or the empty list returned without the SDK, never
        // matches.
        if ((productCodes != null) && getKeys().stream().anyMatch(productCodes::contains)) {
            return true;
        } else {
            return false;
        }
    }

}
