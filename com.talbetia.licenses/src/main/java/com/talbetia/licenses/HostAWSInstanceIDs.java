package com.talbetia.licenses;

/**
 * Host identifier class intended to bind a KNIME AE license to an AWS machine.
 * On AWS no locally determinable identifier is available, we instead check the instance ID
 * obtained from the AWS meta data.
 *
 */
public class HostAWSInstanceIDs extends AbstractAWSHostIdentifier {

    public static final HostIdentifierFactory<HostAWSInstanceIDs> FACTORY = //
        new HostIdentifierFactory<>(HostAWSInstanceIDs.class, HostAWSInstanceIDs::new, //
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
        final String hostInstanceID = AWSDetailProvider.getInstance().getInstanceId();
        // A key matches when the instance ID ends with it, so a key may be only a suffix of the
        // ID. A null ID never matches, and an empty key matches any non-null ID.
        if ((hostInstanceID != null) && getKeys().stream().anyMatch(hostInstanceID::endsWith)) {
            return true;
        } else {
            return false;
        }
    }
}
