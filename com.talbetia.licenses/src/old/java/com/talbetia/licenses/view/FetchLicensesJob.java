/*
 * Background job that signs in to the store's REST license service with the given account. It
 * requests licenses for this host's MAC addresses and KNIME instance ID, then adds each returned
 * license to the default LicenseStore. internalRun gathers a count of added licenses plus warning
 * and error texts instead of failing, and maps HTTP status codes and connection failures to
 * readable messages. When a parent composite was given, showMessage turns these into one summary
 * dialog shown asynchronously on that composite's display thread. Without a parent no dialog
 * appears, and only some errors reach the log.
 */
package com.talbetia.licenses.view;

import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.store.server.providers.JacksonListSerializer;
import com.talbetia.store.server.v1.LicenseInfo;
import com.talbetia.store.server.v1.LicenseServer;

import java.io.IOException;
import java.net.ConnectException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;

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
import org.knime.core.util.KNIMEJob;
import org.osgi.framework.FrameworkUtil;
import org.xml.sax.SAXException;

public class FetchLicensesJob extends KNIMEJob {

    /** Default address of KNIME Store */
    public static final String DEFAULT_STORE_ADDRESS = "https://www.vendor.example/store/rest";

    // time out in ms
    private static final int TIMEOUT = 10000;

    /**
     * Account credentials passed to the client proxy and, for the user name, to the license
     * request.
     */
    private final String m_username;
    private final String m_password;
    /**
     * When non-null, results are shown in a dialog and the job is marked as user-initiated.
     */
    private final Composite m_parent;

    /**
     * @param username KNIME store account user name
     * @param password KNIME store account password
     * @param parent parent component to display dialogs in, may be null
     */
    public FetchLicensesJob(final String username, final String password, final Composite parent) {
        super("Check for new licenses", FrameworkUtil.getBundle(FetchLicensesJob.class));
        m_username = username;
        m_password = password;
        m_parent = parent;
        // Marks the job as user-triggered only when a UI parent exists to report to.
        setUser(m_parent != null);
    }

    /** {@inheritDoc} */
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Checking KNIME Store for new licenses", IProgressMonitor.UNKNOWN);
        // Wraps internalRun so any exception it lets through becomes an ERROR status carrying the
        // bundle's symbolic name, and no dialog is shown in that case.
        try {
            return internalRun(monitor);
        } catch (final Exception ex) {
            return new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(),
                    "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private IStatus internalRun(final IProgressMonitor monitor) {
        // The system property overrides the built-in store address, for example to reach a
        // different server.
        final String serverAddress = System.getProperty("com.talbetia.store.server", DEFAULT_STORE_ADDRESS);

        // forward to client proxy
        final LicenseServer server = createClientProxy(serverAddress);

        // Counters and message lists are filled by the loop and the catch blocks below, then read
        // once by showMessage.
        int addedLicenses = 0;
        final List<String> warnings = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        try {
            monitor.subTask("Fetching new licenses from KNIME Store");
            // Sends the account name, this host's MAC addresses and the KNIME instance ID, so the
            // server can decide which licenses to issue.
            final Collection<LicenseInfo> licenses =
                    server.getLicense(m_username, License.determineHostMACs(), KNIMEConstants.getKNIMEInstanceID());

            // Cancellation is checked only once, between the server call and the add loop; a
            // cancelled job returns without a dialog.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            monitor.subTask("Adding new licenses");

            for (final LicenseInfo li : licenses) {
                // An entry without license data is turned into a warning using its type and issue
                // count, and the loop moves on to the next entry.
                if (li.getLicenseData() == null) {
                    final String message = "License for '" + li.getLicenseType() + "' has already been issued "
                            + li.getIssues() + " times for different computers and/or installations.";
                    warnings.add(message);
                    continue;
                }

                try {
                    // Only a true return from addLicense counts as newly added, so a license that
                    // is not added leaves the count unchanged.
                    if (LicenseStore.getDefaultStore().addLicense(li.getLicenseData(), true)) {
                        addedLicenses += 1;
                    }
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException | SAXException
                        | IOException | ParseException ex) {
                    // A failure for one license is recorded and logged, but the loop continues
                    // with the remaining licenses.
                    final String message =
                            "Error while adding new licenses for '" + li.getLicenseType() + "': " + ex.getMessage();
                    errors.add(message);
                    NodeLogger.getLogger(getClass()).error(message, ex);
                }
            }
        } catch (final WebApplicationException ex) {
            final Response response = ex.getResponse();
            final String message;
            // 404 and 403 get fixed texts; any other status includes the response body read as a
            // string.
            if (response.getStatus() == 404) {
                message = "KNIME Store not found at '" + serverAddress + "'. Please contact support@vendor.example.";
            } else if (response.getStatus() == 403) {
                message = "Authentication failed, wrong username or password.";
            } else {
                message = "Server error, please contact support@vendor.example\n" + response.readEntity(String.class);
            }
            errors.add(message);
        } catch (final ClientException ex) {
            // Follows the cause chain to its innermost exception, so a ConnectException wrapped
            // inside the client exception is still recognised.
            Throwable cause = ex;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }

            final String message;
            if (cause instanceof ConnectException) {
                message = "KNIME Store is not reachable: " + cause.getMessage();
            } else {
                message = "Client error: " + cause.getMessage();
            }
            errors.add(message);

            NodeLogger.getLogger(getClass()).error(message, ex);
        }

        // Without a parent nothing is shown, and HTTP error texts and warnings are not reported
        // anywhere.
        if (m_parent != null) {
            showMessage(warnings, errors, addedLicenses);
        }
        // Errors gathered above are reported only through the dialog; the job status is OK in all
        // these cases.
        return Status.OK_STATUS;
    }

    /** @return a client proxy with timeouts set */
    private LicenseServer createClientProxy(final String serverAddress) {
        final List<Object> providers = new ArrayList<Object>();
        // Registers a JacksonListSerializer as a provider on the proxy.
        providers.add(new JacksonListSerializer());

        // Creates a proxy for the LicenseServer interface at the given address, passing the
        // account user name and password.
        final LicenseServer server = JAXRSClientFactory.create(serverAddress, LicenseServer.class, providers, m_username, m_password, null);

        final ClientConfiguration config = WebClient.getConfig(server);
        final HTTPConduit http = config.getHttpConduit();
        // Both the connect and the receive timeout are 10000 ms, so an unresponsive server fails
        // after about ten seconds per phase.
        http.getClient().setConnectionTimeout(TIMEOUT);
        http.getClient().setReceiveTimeout(TIMEOUT);
        return server;
    }

    /** Shows diagnostic message in a message box on the UI thread */
    private void showMessage(final List<String> warnings, final List<String> errors, final int addedLicenses) {

        // Callers must check m_parent first, as internalRun does.
        assert m_parent != null : "No parent set, cannot show messages";

        final StringBuilder buf = new StringBuilder();
        // Worked example: 0 gives "No new licenses found.", 1 gives "1 new license found and
        // added.", 3 gives "3 new licenses found and added."
        if (addedLicenses == 0) {
            buf.append("No new licenses found.");
        } else {
            buf.append(addedLicenses).append(" new license").append(addedLicenses > 1 ? "s " : " ").append("found and added.");
        }

        if (!errors.isEmpty()) {
            // The singular or plural "error" depends on the list size; each message then becomes
            // one bulleted line.
            buf.append("\n\nThe following error").append(errors.size() > 1 ? "s " : " ").append("occured while checking for new licenses:\n\n");
            for (final String err : errors) {
                buf.append(" ● ").append(err).append('\n');
            }
        }

        if (!warnings.isEmpty()) {
            // The support hint is appended only when there are warnings and no errors; it
            // continues the summary sentence on the same line.
            if (errors.isEmpty()) {
                buf.append(" Please contact support@vendor.example for assistance.\n");
            }
            buf.append('\n');
            for (final String warn : warnings) {
                buf.append(" ● ").append(warn).append('\n');
            }
        }

        // The text is built on the job thread and captured, with both lists, by the UI runnable.
        final String message = buf.toString();

        // asyncExec queues the dialog on the SWT display thread, since SWT widgets may not be
        // touched from this job thread, and it returns without waiting.
        m_parent.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Dialog severity follows the worst outcome: error if any error, else warning if
                // any warning, else information.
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
