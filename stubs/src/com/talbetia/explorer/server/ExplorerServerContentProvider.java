// Stand-in for the vendor's server client (not the real product): a mounted server that knows
// the REST address of its server, if it has one.
package com.talbetia.explorer.server;

import java.net.URI;
import java.util.Optional;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * A mount point for a server.
 */
public class ExplorerServerContentProvider extends AbstractContentProvider {

    private final URI m_restAddress;

    /**
     * @param mountID the mount ID
     * @param restAddress the REST address of the server, or <code>null</code> if it has none
     */
    public ExplorerServerContentProvider(final String mountID, final URI restAddress) {
        super(mountID);
        m_restAddress = restAddress;
    }

    /**
     * @return the REST address of the server, empty if it has none
     */
    public Optional<URI> getRESTAddress() {
        return Optional.ofNullable(m_restAddress);
    }
}
