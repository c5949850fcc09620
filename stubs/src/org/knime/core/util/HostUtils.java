/* Stand-in for the host platform's HostUtils (not the real product): this host's addresses and syntax checks. */
package org.knime.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.knime.core.node.NodeLogger;

/**
 * Reads the IP and MAC addresses of this host from its network interfaces.
 */
public final class HostUtils {

    private static final Pattern MAC =
        Pattern.compile("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}|[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}");

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

    private HostUtils() {
    }

    /**
     * @return the addresses (IPv4 and IPv6) of all network interfaces except loopback addresses; empty if the
     *         interfaces cannot be read
     */
    public static Set<InetAddress> determineHostIPs() {
        final Set<InetAddress> result = new LinkedHashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress()) {
                        result.add(a);
                    }
                }
            }
        } catch (SocketException ex) {
            NodeLogger.getLogger(HostUtils.class).warn("Could not read network interfaces: " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * @return the hardware addresses of all network interfaces that have a 6-byte address other than
     *         00:00:00:00:00:00, as lower-case hex pairs joined by colons (e.g. "02:fc:00:00:00:01"); empty if the
     *         interfaces cannot be read
     */
    public static Set<String> determineHostMACs() {
        final Set<String> result = new LinkedHashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length != 6 || isZero(hw)) {
                    continue;
                }
                final StringBuilder buf = new StringBuilder();
                for (byte b : hw) {
                    if (buf.length() > 0) {
                        buf.append(':');
                    }
                    buf.append(String.format("%02x", b & 0xff));
                }
                result.add(buf.toString());
            }
        } catch (SocketException ex) {
            NodeLogger.getLogger(HostUtils.class).warn("Could not read network interfaces: " + ex.getMessage(), ex);
        }
        return result;
    }

    private static boolean isZero(final byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts an IPv4 address in dotted form ("192.168.1.7") or an IPv4 network given as address and dotted netmask
     * ("10.0.0.0/255.0.0.0"). The netmask must be contiguous ones followed by zeros with at least 8 ones, i.e. the
     * network is at most a class A network.
     *
     * @param ip the text to check
     * @return <code>true</code> if the text is such an address or network
     */
    public static boolean checkIP(final String ip) {
        if (ip == null) {
            return false;
        }
        final int slash = ip.indexOf('/');
        if (slash < 0) {
            return ipv4ToLong(ip) >= 0;
        }
        if (ipv4ToLong(ip.substring(0, slash)) < 0) {
            return false;
        }
        final long mask = ipv4ToLong(ip.substring(slash + 1));
        if (mask < 0) {
            return false;
        }
        final long inverted = ~mask & 0xffffffffL;
        // contiguous: the inverted mask is of the form 0...01...1
        return (inverted & (inverted + 1)) == 0 && mask >= 0xff000000L;
    }

    /** @return the address as an unsigned 32-bit value, or -1 if it is not a dotted IPv4 address */
    private static long ipv4ToLong(final String s) {
        if (!IPV4.matcher(s).matches()) {
            return -1;
        }
        long result = 0;
        for (String part : s.split("\\.")) {
            final int v = Integer.parseInt(part);
            if (v > 255) {
                return -1;
            }
            result = (result << 8) | v;
        }
        return result;
    }

    /**
     * @param mac the text to check
     * @return <code>true</code> if the text is a MAC address of six hex pairs joined by all colons or all hyphens
     */
    public static boolean checkMAC(final String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }
}
