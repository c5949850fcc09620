package com.talbetia.licenses;

import java.util.List;

import org.knime.core.util.HostUtils;

/**
 * {@link HostIdentifier} that checks for the presence of one of the configured MAC addresses.
 *
 */
public class HostMACs extends HostIdentifier {

    /** Factory for this {@link HostIdentifier} type. */
    public static final HostIdentifierFactory<HostMACs> FACTORY =
            new HostIdentifierFactory<>(HostMACs.class, ss -> new HostMACs(ss), "host macs", "Host MAC");

    /**
     * Constructs a {@link HostIdentifier} from MAC addresses.
     *
     * @param macs list of MAC addresses that will be checked
     */
    HostMACs(final String... macs) {
        super(checkMACs(macs));
    }

    /**
     * Canonifies each entry into a new array and leaves the caller's array untouched. Any invalid
     * entry aborts construction. An empty array passes and gives an identifier whose checkHost
     * always returns false.
     */
    private static String[] checkMACs(final String[] macs) {
        final String[] klone = new String[macs.length];
        for (int i = 0; i < macs.length; i++) {
            klone[i] = canonify(macs[i]);
            if (!HostUtils.checkMAC(klone[i])) {
                throw new IllegalArgumentException(klone[i] + " is not a valid MAC address");
            }
        }
        return klone;
    }

    /**
     * @return the MAC addresses this identifier will verify against
     */
    public List<String> getHostMACs() {
        return getKeys();
    }

    @Override
    public boolean checkHost() {
        // Matches if any configured MAC equals any host MAC. The host MACs are determined again
        // for every configured key, and they are compared as returned, without canonify.
        for (String mac : getKeys()) {
            for (String myMac : HostUtils.determineHostMACs()) {
                if (myMac.equalsIgnoreCase(mac)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public HostIdentifierFactory<HostMACs> getFactory() {
        return FACTORY;
    }

    /**
     * Defines a canonical representation for MAC addresses.
     *
     * @param mac any kind of MAC address (e.g. "00-df-09-e3-ca-b4")
     * @return canonical MAC address (e.g. "00:df:09:e3:ca:b4")
     */
    public static String canonify(final String mac) {
        // Only hyphens are replaced and case is kept, so checkHost compares with equalsIgnoreCase.
        return mac.replace('-', ':');
    }
}
