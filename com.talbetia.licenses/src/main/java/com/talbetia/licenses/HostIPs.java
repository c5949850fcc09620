package com.talbetia.licenses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.knime.core.util.HostUtils;

/**
 * Bind a license to a set of user supplied IPs that identify the host server. An IP can either be just an address or
 * a network given as address/netmask (in which case all the IPs inside that network will be allowed).
 *
 */
public class HostIPs extends HostIdentifier {

    public static final HostIdentifierFactory<HostIPs> FACTORY =
        new HostIdentifierFactory<>(HostIPs.class, HostIPs::new, //
            "host ips", "Host IP");

    HostIPs(final String... ips) {
        super(checkIPs(ips));
    }

    /**
     * Runs before the parent constructor trims keys. One invalid entry rejects the whole
     * identifier before anything is stored.
     */
    private static String[] checkIPs(final String[] ips) {
        for (String ip : ips) {
            if (!HostUtils.checkIP(ip)) {
                throw new IllegalArgumentException(
                    ip + " is not a valid IPv4 address or at most a class A network" );
            }
        }
        return ips;
    }

    /**
     * Returns the host IP address or subnet(s) as they have been registered.
     *
     * @return this license's host IP address or subnet
     */
    public List<String> getHostIPs() {
        return getKeys();
    }

    @Override
    public boolean checkHost() {

        // Keys are tried in order and the first match wins. With no keys the host never matches.
        for (final String ip : getKeys()) {
            if (ip.contains("/")) { // subnet mask
                String hostPart = ip.substring(0, ip.indexOf('/'));
                String mask = ip.substring(ip.indexOf('/') + 1);

                long subnet = ipv4ToLong(hostPart);
                long netmask = ipv4ToLong(mask);

                // Only IPv4 host addresses are compared here, since ipv4ToLong needs four dotted
                // octets. The plain-address branch below compares every address as a string.
                final boolean inSubnet = HostUtils.determineHostIPs().stream() //
                        .filter(address -> address instanceof Inet4Address) //
                        .mapToLong(i -> ipv4ToLong(i.getHostAddress())) //
                        .anyMatch(hostIp -> (hostIp & netmask) == (subnet & netmask));

                if (inSubnet) {
                    return true;
                }
            } else {
                final boolean anyIPMatches = HostUtils.determineHostIPs().stream() //
                        .map(InetAddress::getHostAddress) //
                        .anyMatch(ip::equals);
                if (anyIPMatches) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long ipv4ToLong(final String ipv4) {
        final String[] parts = ipv4.split("\\.");
        return ((long)Integer.parseInt(parts[0]) << 24) + (Integer.parseInt(parts[1]) << 16) + (Integer.parseInt(parts[2]) << 8) + Integer.parseInt(parts[3]);
    }

    @Override
    public HostIdentifierFactory<HostIPs> getFactory() {
        return FACTORY;
    }

}
