package com.talbetia.licenses.internal.server;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Provides access to {@link IEclipsePreferences preferences} to specify the license server address and which license
 * types to request.
 */
public class LicenseServerPreferences implements IEclipsePreferences.IPreferenceChangeListener {

    private IEclipsePreferences m_prefs;

    private URI m_serverAddress;

    private ExplorerServerContentProvider m_selectedServer;

    private final List<String> m_licenseTypes;

    /**
     * Created when the class loads, reading the stored preferences at that moment.
     */
    private static final LicenseServerPreferences INSTANCE = new LicenseServerPreferences();

    /**
     * Set while a setter writes, so change events caused by its own writes do not re-read and
     * replace in-memory state in the middle of an update.
     */
    private boolean m_changeInProgress;

    /**
     * @return the instance
     */
    public static LicenseServerPreferences getInstance() {
        return INSTANCE;
    }

    private LicenseServerPreferences() {
        m_prefs = InstanceScope.INSTANCE.getNode("com.talbetia.licenses.client");
        m_prefs.addPreferenceChangeListener(this);
        m_licenseTypes = new ArrayList<>();

        readFromPreferences();
    }

    /**
     * A stored mount ID takes precedence. The address key is read only when no selected server is
     * resolved; otherwise m_serverAddress keeps its value. An unparsable address is logged and
     * treated as none.
     */
    private void readFromPreferences() {
        if (m_changeInProgress) {
            return;
        }

        String mountId = m_prefs.get("server-mount-id", null);
        if (mountId != null) {
            m_selectedServer = ExplorerMountTable.getMountedContent().values().stream()
                .filter(p -> p instanceof ExplorerServerContentProvider).filter(p -> p.getMountID().equals(mountId))
                .map(p -> (ExplorerServerContentProvider)p).findFirst().orElse(null);
        } else {
            m_selectedServer = null;
        }

        if (m_selectedServer == null) {
            String serverAddress = m_prefs.get("server-address", "");
            if (!StringUtils.isEmpty(serverAddress)) {
                try {
                    m_serverAddress = new URI(serverAddress);
                } catch (URISyntaxException ex) {
                    NodeLogger.getLogger(getClass())
                        .warn("Invalid license server address in preferences (" + serverAddress + "): "
                            + ex.getMessage(), ex);
                    m_serverAddress = null;
                }
            } else {
                m_serverAddress = null;
            }
        }

        // Types live in a child node keyed "0", "1", ... as written by setLicenseTypes. Empty
        // values are skipped, and the list is cleared before reading.
        Preferences node = m_prefs.node("license-types");
        try {
            m_licenseTypes.clear();
            for (String key : node.keys()) {
                String t = node.get(key, "");
                if (!t.isEmpty()) {
                    m_licenseTypes.add(t);
                }
            }
        } catch (BackingStoreException ex) {
            NodeLogger.getLogger(getClass())
                .warn("Could not read list of selected license types: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return the address of the license server
     */
    public Optional<URI> getAddress() {
        // The selected server's REST address wins over a separately stored address.
        if (m_selectedServer != null) {
            return m_selectedServer.getRESTAddress();
        } else {
            return Optional.ofNullable(m_serverAddress);
        }
    }

    /**
     * @return the selected server, or an empty {@link Optional} if none was set explicitly
     */
    public Optional<ExplorerServerContentProvider> getSelectedServer() {
        return Optional.ofNullable(m_selectedServer);
    }

    /**
     * @return the requested license types.
     */
    public List<String> getRequestedLicenseTypes() {
        // make this an unmodifiable list to make sure the instance is not modified
        return Collections.unmodifiableList(m_licenseTypes);
    }

    /**
     * Sets the selected server.
     *
     * @param provider the selected server
     * @throws BackingStoreException when the preference could not be stored
     */
    public synchronized void setSelectedServer(final ExplorerServerContentProvider provider) throws BackingStoreException {
        // Every setter follows this pattern: set the flag, write, sync, and always reset the flag
        // in finally.
        m_changeInProgress = true;
        try {
            m_selectedServer = provider;
            if (m_selectedServer != null) {
                m_prefs.put("server-mount-id", m_selectedServer.getMountID());
            } else {
                m_prefs.remove("server-mount-id");
            }
            // Flushes to the backing store; a failure propagates as BackingStoreException after
            // the in-memory value has already changed.
            m_prefs.flush();
        } finally {
            m_changeInProgress = false;
        }
    }

    /**
     * Sets the address of the license server to request licenses from.
     *
     * @param uri the new address
     * @throws BackingStoreException when the preference could not be stored
     */
    public synchronized void setAddress(final URI uri) throws BackingStoreException {
        m_changeInProgress = true;
        try {
            m_serverAddress = uri;
            if (m_serverAddress != null) {
                m_prefs.put("server-address", m_serverAddress.toString());
            } else {
                m_prefs.remove("server-address");
            }
            m_prefs.flush();
        } finally {
            m_changeInProgress = false;
        }
    }

    /**
     * Sets the requested license types.
     *
     * @param types the types to set
     * @throws BackingStoreException when the preference could not be stored
     */
    public synchronized void setLicenseTypes(final Collection<String> types) throws BackingStoreException {
        m_changeInProgress = true;
        try {
            m_licenseTypes.clear();
            m_licenseTypes.addAll(types);
            Preferences node = m_prefs.node("license-types");
            // Clearing first leaves no stale keys when the new list is shorter than the stored
            // one.
            node.clear();
            int i = 0;
            for (String s : types) {
                // Index keys: for ["a", "b"] this stores "0"="a" and "1"="b".
                node.put(Integer.toString(i++), s);
            }
            m_prefs.flush();
        } finally {
            m_changeInProgress = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent event) {
        readFromPreferences();
    }

}
