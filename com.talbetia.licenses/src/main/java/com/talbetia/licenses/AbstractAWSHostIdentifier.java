package com.talbetia.licenses;

import java.net.InetAddress;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.knime.core.util.HostUtils;

/**
 * Host identifier class intended to bind a KNIME AE license to an AWS machine.
 *
 */
public abstract class AbstractAWSHostIdentifier extends HostIdentifier {

    AbstractAWSHostIdentifier(final String... keys) {
        super(keys);
    }

    /**
     * The private IP from the AWS metadata must be one of this host's own addresses before the
     * subclass check runs. This ties the metadata answer to the machine actually running the code.
     */
    @Override
    public boolean checkHost() {
        final String privateIp = AWSDetailProvider.getInstance().getPrivateIpAddress();

        final Set<InetAddress> ips = HostUtils.determineHostIPs();

        // Exact string comparison of textual addresses, so the same address written another way
        // does not match.
        final boolean match = ips.stream().anyMatch(i -> i.getHostAddress().equals(privateIp));
        if (!match) {
            Logger.getLogger(AbstractAWSHostIdentifier.class.getName()).log(Level.WARNING,
                () -> "Local ip address (" + ips + ") is not the one provided by the instance identity document ("
                    + privateIp + ").");
            return false;
        }

        return checkHostInternal();
    }

    /**
     * @return <code>true</code> if this host info does match the one passes, <code>false</code> otherwise
     */
    protected abstract boolean checkHostInternal();
}
