/* Stand-in for the host platform's explorer mount table (not the real product): mount points read from a preference. */
package org.knime.workbench.explorer;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The mount points, keyed by mount ID. They are read from the preference {@value #PREF_KEY} of the instance-scope
 * node {@value #PREF_NODE} (or of a lower scope, e.g. a plug-in customization), whose value looks like
 *
 * <pre>
 * &lt;mountpoints&gt;
 *   &lt;mountpoint id="Server" address="http://host:8080/rest"/&gt;
 *   &lt;mountpoint id="Local"/&gt;
 * &lt;/mountpoints&gt;
 * </pre>
 *
 * A mount point with an address becomes an {@link ExplorerServerContentProvider} with that REST address, one without
 * becomes a plain (non-server) provider. Entries without ID, with an ID seen before, or with an address that is not a
 * URI are skipped. The table follows changes of the preference; for each mount ID not mounted before, listeners get a
 * {@link PropertyChangeEvent} with property {@value #MOUNT_POINT_ADDED}, old value null and the mount ID as new value.
 */
public final class ExplorerMountTable {

    /** Name of the instance-scope preference node holding the mount points. */
    public static final String PREF_NODE = "org.knime.workbench.explorer.view";

    /** Preference key whose value is the mount-point XML. */
    public static final String PREF_KEY = "knime.explorer.mountpoint.xml";

    /** Property name of the events fired for newly mounted IDs. */
    public static final String MOUNT_POINT_ADDED = "MOUNT_POINT_ADDED";

    private static final List<IPropertyChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static Map<String, AbstractContentProvider> mounted;

    private ExplorerMountTable() {
    }

    /**
     * @return an unmodifiable snapshot of the mount points, mount ID to provider, in the order of the preference
     */
    public static Map<String, AbstractContentProvider> getMountedContent() {
        return init();
    }

    /**
     * @param listener notified once for each newly mounted ID (new value of the event); called in the thread that
     *            changed the preference
     */
    public static void addPropertyChangeListener(final IPropertyChangeListener listener) {
        init();
        LISTENERS.add(listener);
    }

    private static synchronized Map<String, AbstractContentProvider> init() {
        if (mounted == null) {
            final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(PREF_NODE);
            mounted = read(Platform.getPreferencesService().getString(PREF_NODE, PREF_KEY, null, null),
                Collections.emptyMap());
            node.addPreferenceChangeListener(e -> {
                if (PREF_KEY.equals(e.getKey())) {
                    update((String)e.getNewValue());
                }
            });
        }
        return mounted;
    }

    private static void update(final String xml) {
        final List<String> added = new ArrayList<>();
        synchronized (ExplorerMountTable.class) {
            final Map<String, AbstractContentProvider> old = mounted;
            mounted = read(xml, old);
            for (String id : mounted.keySet()) {
                if (!old.containsKey(id)) {
                    added.add(id);
                }
            }
        }
        for (String id : added) {
            final PropertyChangeEvent event =
                new PropertyChangeEvent(ExplorerMountTable.class, MOUNT_POINT_ADDED, null, id);
            for (IPropertyChangeListener l : LISTENERS) {
                try {
                    l.propertyChange(event);
                } catch (RuntimeException ex) {
                    NodeLogger.getLogger(ExplorerMountTable.class)
                        .error("Mount point listener failed: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Parses the XML. A provider of the old table is kept when ID and address are unchanged, so that it stays the
     * same object.
     */
    private static Map<String, AbstractContentProvider> read(final String xml,
        final Map<String, AbstractContentProvider> old) {
        final Map<String, AbstractContentProvider> result = new LinkedHashMap<>();
        if (xml == null || xml.trim().isEmpty()) {
            return Collections.unmodifiableMap(result);
        }
        final NodeList entries;
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            entries = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName("mountpoint");
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            NodeLogger.getLogger(ExplorerMountTable.class).warn("Invalid mount point list: " + ex.getMessage(), ex);
            return Collections.unmodifiableMap(result);
        }
        for (int i = 0; i < entries.getLength(); i++) {
            final Element e = (Element)entries.item(i);
            final String id = e.getAttribute("id").trim();
            final String address = e.getAttribute("address").trim();
            if (id.isEmpty() || result.containsKey(id)) {
                NodeLogger.getLogger(ExplorerMountTable.class)
                    .warn("Mount point without ID or with a repeated ID '" + id + "' skipped");
                continue;
            }
            final AbstractContentProvider previous = old.get(id);
            if (address.isEmpty()) {
                result.put(id, previous instanceof LocalContentProvider ? previous : new LocalContentProvider(id));
                continue;
            }
            try {
                final URI uri = new URI(address);
                if (previous instanceof ExplorerServerContentProvider
                    && uri.equals(((ExplorerServerContentProvider)previous).getRESTAddress().orElse(null))) {
                    result.put(id, previous);
                } else {
                    result.put(id, new ExplorerServerContentProvider(id, uri));
                }
            } catch (URISyntaxException ex) {
                NodeLogger.getLogger(ExplorerMountTable.class)
                    .warn("Mount point '" + id + "' skipped, invalid address: " + ex.getMessage(), ex);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** A mount point that is not a server. */
    private static final class LocalContentProvider extends AbstractContentProvider {
        LocalContentProvider(final String mountID) {
            super(mountID);
        }
    }
}
