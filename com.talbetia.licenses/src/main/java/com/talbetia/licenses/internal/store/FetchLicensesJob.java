/*
 * Runs as a background job that signs in to the license server's REST interface with the given
 * credentials, fetches the licenses for this machine and adds each one to the default license
 * store. run wraps internalRun, which builds a client proxy through createClientProxy and walks
 * the returned licenses, collecting warnings, errors and a count of added licenses. When a parent
 * widget was given, these results go to showMessage. showMessage builds one summary text and opens
 * the dialog on the display thread, because the job itself runs off that thread.
 */
package com.talbetia.licenses.internal.store;

import com.talbetia.licenses.LicenseStore;
import com.talbetia.store.server.providers.JacksonListSerializer;
import com.talbetia.store.server.v1.LicenseInfo;
import com.talbetia.store.server.v1.LicenseServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.HostUtils;
import org.knime.core.util.KNIMEJob;
import org.osgi.framework.FrameworkUtil;
import org.xml.sax.SAXException;

class FetchLicensesJob extends KNIMEJob {

    public static final String DEFAULT_STORE_ADDRESS = "https://store.vendor.example/rest";

    /**
     * Milliseconds, used for both the connect timeout and the receive timeout of the HTTP client,
     * so each phase gives up after ten seconds.
     */
    private static final int TIMEOUT = 10000;

    private final String m_username;
    private final String m_password;
    /**
     * Widget whose display and shell host the result dialog; null means the check runs without any
     * dialog.
     */
    private final Composite m_parent;


    public FetchLicensesJob(final String username, final String password, final Composite parent) {
        super("Check for new licenses", FrameworkUtil.getBundle(FetchLicensesJob.class));
        m_username = username;
        m_password = password;
        m_parent = parent;
        // Only a check that has a parent widget is marked as user-initiated, which lets the
        // Eclipse job framework show its progress to the user.
        setUser(m_parent != null);
    }

    /** {@inheritDoc} */
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        // The amount of work is not known in advance, so the task is started without a fixed
        // total.
        monitor.beginTask("Checking KNIME Store for new licenses", IProgressMonitor.UNKNOWN);
        try {
            return internalRun(monitor);
        } catch (Exception ex) {
            return new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private IStatus internalRun(
            final IProgressMonitor monitor) {
        // A system property can point the client at another server; without it the default address
        // is used.
        String serverAddress = System.getProperty("com.talbetia.store.server",
            DEFAULT_STORE_ADDRESS);
        LicenseServer server = createClientProxy(serverAddress);
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Counts only licenses for which addLicense returns true, so a license that the store does
        // not report as added leaves the count unchanged.
        int addedLicenses = 0;
        try {
            monitor.subTask("Fetching new licenses from KNIME Store");
            Collection<LicenseInfo> licenses =
                server.getLicense(m_username, HostUtils.determineHostMACs(), KNIMEConstants.getKNIMEInstanceID());
            // Cancellation is checked only after the request has returned, so a running request is
            // not interrupted and the fetched licenses are dropped without being added.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            monitor.subTask("Adding new licenses");
            for (LicenseInfo li : licenses) {
                // A license without data becomes a warning quoting its issue count, not an error,
                // and nothing is added for it.
                if (li.getLicenseData() == null) {
                    String message = "License for '" + li.getLicenseType() + "' has already been issued "
                        + li.getIssues() + " times for different computers and/or installations.";
                    warnings.add(message);
                } else {
                    try {
                        // Failures are caught per license, so one license that cannot be added
                        // does not stop the rest.
                        if (LicenseStore.getDefaultStore().addLicense(li.getLicenseData(), true)) {
                            addedLicenses++;
                        }
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException
                            | SAXException | IOException | XPathExpressionException | InvalidKeyException
                            | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
                        String message = "Error while adding new licenses for '" + li.getLicenseType() + "': "
                            + ex.getMessage();
                        errors.add(message);
                        NodeLogger.getLogger(this.getClass()).error(message, ex);
                    }
                }
            }
        } catch (WebApplicationException ex) {
            Response response = ex.getResponse();
            String message;
            if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                message = "KNIME Store not found at '" + serverAddress + "'. Please contact support@vendor.example.";
            } else if (response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                message = "Authentication failed, wrong username or password.";
            } else {
                message = "Server error, please contact support@vendor.example\n" + response.readEntity(String.class);
            }
            errors.add(message);
        } catch (ProcessingException ex) {
            // The root cause separates a refused connection from other client failures; if no root
            // cause is found, the exception itself is used.
            Throwable cause = ExceptionUtils.getRootCause(ex);
            if (cause == null) {
                cause = ex;
            }
            String message;
            if (cause instanceof ConnectException) {
                message = "KNIME Store is not reachable: " + cause.getMessage();
            } else {
                message = "Client error: " + cause.getMessage();
            }
            errors.add(message);
            NodeLogger.getLogger(this.getClass()).error(message, ex);
        }
        // Errors and warnings reach the user only through this dialog, and the returned status is
        // OK either way; without a parent they remain only in whatever was logged.
        if (m_parent != null) {
            showMessage(warnings, errors, addedLicenses);
        }
        return Status.OK_STATUS;
    }

    /**
     * Creates a proxy of the server interface whose calls become HTTP requests carrying the user
     * name and password, with the list serializer in its provider list. The timeouts are then set
     * on the HTTP conduit taken from that proxy's client configuration.
     */
    private LicenseServer createClientProxy(final String serverAddress) {
        List<Object> entityProviders = new ArrayList<>();
        entityProviders.add(new JacksonListSerializer());
        LicenseServer server = JAXRSClientFactory.create(serverAddress, LicenseServer.class,
            entityProviders, m_username, m_password, null);
        ClientConfiguration config = WebClient.getConfig(server);
        HTTPConduit http = config.getHttpConduit();
        http.getClient().setConnectionTimeout(TIMEOUT);
        http.getClient().setReceiveTimeout(TIMEOUT);
        return server;
    }

    /**
     * Builds the summary text first and then queues the dialog with asyncExec, because SWT widgets
     * may only be touched on the display thread and this method runs inside the job.
     */
    private void showMessage(final List<String> warnings, final List<String> errors, final int addedLicenses) {
        assert m_parent != null : "No parent set, cannot show messages";
        StringBuilder buf = new StringBuilder();
        // Example: 1 added license gives "1 new license found and added.", 3 give "3 new licenses
        // found and added."; the error heading uses the same singular and plural switch.
        if (addedLicenses == 0) {
            buf.append("No new licenses found.");
        } else {
            buf.append(addedLicenses)
                .append(" new license")
                .append(addedLicenses > 1 ? "s " : " ")
                .append("found and added.");
        }
        if (!errors.isEmpty()) {
            buf.append("\n\nThe following error")
                .append(errors.size() > 1 ? "s " : " ")
                .append("occured while checking for new licenses:\n\n");
            for (String err : errors) {
                buf.append(" \u25cf ").append(err).append('\n');
            }
        }
        if (!warnings.isEmpty()) {
            // The support sentence is appended only when there are warnings but no errors; after
            // it, each warning is listed on its own bulleted line.
            if (errors.isEmpty()) {
                buf.append(" Please contact support@vendor.example for assistance.\n");

            }
            buf.append('\n');
            for (String warn : warnings) {
                buf.append(" \u25cf ").append(warn).append('\n');
            }
        }
        final String message = buf.toString();
        m_parent.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The dialog kind follows the worst outcome: any error gives an error dialog even
                // if licenses were added, otherwise warnings give a warning dialog, otherwise an
                // information dialog.
                if (!errors.isEmpty()) {
                    MessageDialog.openError(m_parent.getShell(), "KNIME Store", message);
                } else if (!warnings.isEmpty()) {
                    MessageDialog.openWarning(m_parent.getShell(), "KNIME Store", message);
                } else {
                    MessageDialog.openInformation(m_parent.getShell(), "KNIME Store", message);
                }
            }
        });
    }
}
