package com.talbetia.licenses.internal.server;

import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.client.licenses.LicenseClient;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.KNIMEJob;
import org.osgi.framework.FrameworkUtil;

/**
 * Job used to retrieve the different license types available on the given server.
 */
class LicenseTypesJob extends KNIMEJob {

    private final CheckboxTableViewer m_table;

    private final URI m_serverAddress;

    /**
     * @param serverAddress the REST address of the server
     * @param table the table that receives the available license types
     */
    LicenseTypesJob(final URI serverAddress, final CheckboxTableViewer table) {
        super("Retrieve available license types", FrameworkUtil.getBundle(LicenseTypesJob.class));
        m_serverAddress = serverAddress;
        m_table = table;
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        // The amount of work is unknown because it is a single REST call.
        monitor.beginTask("Retrieving license types", IProgressMonitor.UNKNOWN);

        try {
            return internalRun(monitor);
        } catch (Exception ex) {
            // The root cause gives the more telling message; ex is used when it has no cause.
            Throwable cause = ExceptionUtils.getRootCause(ex);
            if (cause == null) {
                cause = ex;
            }
            NodeLogger.getLogger(getClass())
                .error("Could not list available license types: " + cause.getMessage(), ex);
            // Only user jobs return ERROR, which the platform shows. Background jobs return OK, so
            // their failure appears only in the log.
            if (isUser()) {
                return new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(),
                    "Could not list available license types on '" + m_serverAddress + "': " + cause.getMessage(),
                    ex);
            } else {
                return Status.OK_STATUS;
            }
        }
    }

    private IStatus internalRun(final IProgressMonitor monitor)
            throws InstantiationException, IllegalAccessException, IOException {
        LicenseClient client = new LicenseClient(m_serverAddress);

        List<MasterLicenseInfo> licenses = client.listAvailableLicenses();
        // One entry per license in server order, not deduplicated.
        Object[] types = licenses.stream().map(l -> l.getLicenseType()).toArray();
        // The viewer may only be touched on the UI thread. The new input replaces the old one, and
        // every type starts checked. A table closed meanwhile is left alone.
        if (m_table.getControl().isDisposed()) {
            return Status.OK_STATUS;
        }
        m_table.getControl().getDisplay().asyncExec(() -> {
            if (!m_table.getControl().isDisposed()) {
                m_table.setInput(types);
                m_table.setCheckedElements(types);
            }
        });

        return Status.OK_STATUS;
    }
}
