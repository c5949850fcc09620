/*
 * Finds mounted servers that offer licenses and shows them in a table viewer. The lookup runs in
 * the job thread and queries every candidate over the network, and the table is filled afterwards
 * on the display thread. The static findLicenseServers is also called directly, without a table,
 * by the background license fetch. A failure while querying one server only drops that server,
 * while a failure of the whole lookup is logged and leaves the table untouched.
 */
package com.talbetia.licenses.internal.server;

import com.talbetia.enterprise.server.rest.client.licenses.LicenseClient;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;

import javax.ws.rs.ProcessingException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.KNIMEJob;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.osgi.framework.FrameworkUtil;

/**
 * Job to find all available license servers.
 */
class FindLicenseServersJob extends KNIMEJob {

    private final TableViewer m_table;

    FindLicenseServersJob(final TableViewer table) {
        super("Find license servers", FrameworkUtil.getBundle(FindLicenseServersJob.class));
        m_table = table;
        setUser(false);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Finding license servers", IProgressMonitor.UNKNOWN);

        try {
            return internalRun(monitor);
        } catch (Exception ex) {
            final Throwable cause = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
            NodeLogger.getLogger(getClass()).error("Could not find license servers: " + cause.getMessage(), ex);
            // The error is only logged; OK is returned so the job framework reports nothing
            // further.
            return Status.OK_STATUS;
        }
    }

    private IStatus internalRun(final IProgressMonitor monitor)
            throws InstantiationException, IllegalAccessException, IOException {
        // find license servers in background job
        final ExplorerServerContentProvider[] providers = findLicenseServers();

        // populate table in display thread, unless the table has been closed meanwhile
        if (m_table.getControl().isDisposed()) {
            // Disposal is checked before queuing the update and again inside the runnable, because
            // the table can be closed while the update waits in the display queue.
            return Status.OK_STATUS;
        }
        m_table.getControl().getDisplay().asyncExec(() -> {
            if (m_table.getControl().isDisposed()) {
                return;
            }
            if (providers.length == 0) {
                // With no servers, the input is a one-element String array holding a notice
                // instead of providers.
                m_table.setInput(new String[]{ "No license servers found." });
            } else {
                // The first provider is selected first, and that selection is then replaced by the
                // persisted server when preferences hold one.
                m_table.setInput(providers);
                // this selects the top entry...
                m_table.setSelection(new StructuredSelection(providers[0]));
                // ... while this selects the persisted entry.
                LicenseServerPreferences.getInstance().getSelectedServer()
                    .ifPresent(p -> m_table.setSelection(new StructuredSelection(p)));
            }
        });
        return Status.OK_STATUS;
    }

    static ExplorerServerContentProvider[] findLicenseServers() {
        // Keeps server content providers whose class name does not contain "ExampleServer" and
        // whose offersLicenses check passes; parallelStream lets those network checks run
        // concurrently, and toArray keeps the order of the mounted-content values.
        return ExplorerMountTable.getMountedContent().values().parallelStream()
            .filter(c -> c instanceof ExplorerServerContentProvider)
            .filter(c -> !c.getClass().getName().contains("ExampleServer"))
            .map(c -> (ExplorerServerContentProvider)c)
            .filter(c -> offersLicenses(c)).toArray(ExplorerServerContentProvider[]::new);
    }

    /**
     * Returns true only when the provider has a REST address and that server lists at least one
     * available license; a missing address, an empty list or one of the caught exceptions all give
     * false.
     */
    private static boolean offersLicenses(final ExplorerServerContentProvider provider) {
        final Optional<URI> restAddress = provider.getRESTAddress();
        if (!restAddress.isPresent()) {
            return false;
        }
        try {
            final LicenseClient cl = new LicenseClient(restAddress.get());
            return !cl.listAvailableLicenses().isEmpty();
        } catch (InstantiationException | IllegalAccessException | IOException | UndeclaredThrowableException | ProcessingException ex) {
            // An unknown host is logged as a warning and every other cause as an error, both
            // through the panel's logger.
            final Throwable cause = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
            if (cause instanceof UnknownHostException) {
                NodeLogger.getLogger(LicenseServerPanel.class).warn(
                        "Cannot check for licenses on server '" + restAddress.get() + " because its host name is unknown.",
                        ex);
            } else {
                NodeLogger.getLogger(LicenseServerPanel.class).error(
                        "Cannot check for licenses on server '" + restAddress.get() + ": " + cause.getMessage(), ex);
            }
            return false;
        }
    }

}
