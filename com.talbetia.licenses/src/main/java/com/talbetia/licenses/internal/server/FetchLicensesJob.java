/*
 * Checks out licenses for a given list of types from one server at the user's request, then
 * reports the outcome in a dialog on the parent widget's display. internalRun requests each type
 * separately, adds every returned license to the default store while counting those that
 * addLicense accepts, and collects error messages instead of aborting on per-license failures.
 * showMessage turns the count and the errors into text and opens an error or information dialog
 * asynchronously on the UI thread. Cancelling between types returns CANCEL_STATUS and shows no
 * dialog.
 */
package com.talbetia.licenses.internal.server;

import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.client.licenses.LicenseClient;
import com.talbetia.licenses.LicenseStore;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.HostUtils;
import org.knime.core.util.KNIMEJob;
import org.knime.core.util.User;
import org.osgi.framework.FrameworkUtil;
import org.xml.sax.SAXException;

/**
 * Job to fetch new licenses from license server.
 */
class FetchLicensesJob extends KNIMEJob {

    private final URI m_serverAddress;

    private final List<String> m_licenseTypes;

    /**
     * The result dialog's display and shell are both taken from this widget when the job finishes.
     */
    private final Composite m_parent;

    FetchLicensesJob(final URI serverAddress, final List<String> licenseTypes, final Composite parent) {
        super("Check for new licenses", FrameworkUtil.getBundle(FetchLicensesJob.class));
        m_serverAddress = serverAddress;
        m_licenseTypes = licenseTypes;
        m_parent = parent;
        // setUser(true) marks this as a user-initiated job, unlike the background fetch.
        setUser(true);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Checking for new licenses", IProgressMonitor.UNKNOWN);

        try {
            return internalRun(monitor);
        } catch (Exception ex) {
            // Only failures outside internalRun's own catch, such as those from showMessage, reach
            // this point and become an ERROR status with the root cause's message.
            final Throwable cause = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
            return new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(),
                    "Error while fetching licenses: " + cause.getMessage(), ex);
        }
    }

    private IStatus internalRun(final IProgressMonitor monitor) {

        // Counts only the licenses for which addLicense returned true.
        int addedLicenses = 0;
        final List<String> errors = new ArrayList<>();

        try {
            final LicenseClient client = new LicenseClient(m_serverAddress);
            final LicenseRequest request = new LicenseRequest(null, User.getUsername(), HostUtils.determineHostMACs());
            // One checkout call per type, so cancellation is honoured between types and the
            // subtask can name the type being added.
            for (final String lt : m_licenseTypes) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                final Collection<String> licenses = client.checkoutLicenses(Collections.singleton(lt), request);

                monitor.subTask("Adding new licenses for " + lt);
                for (final String lic : licenses) {
                    try {
                        // Per-license parse and crypto failures are recorded and logged, and the
                        // loop carries on with the next license.
                        if (LicenseStore.getDefaultStore().addLicense(lic, true)) {
                            addedLicenses++;
                        }
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException
                            | SAXException | IOException | XPathExpressionException | InvalidKeyException
                            | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
                        final String message =
                                "Error while adding new license for " + lt + ": " + ex.getMessage();
                        errors.add(message);
                        NodeLogger.getLogger(getClass()).error(message, ex);
                    }
                }
            }
            LicenseStore.getDefaultStore().purgeExpiredUserLicenses(0);
        } catch (final Exception ex) {
            // Any other failure, such as one from a checkout call, ends the whole loop and skips
            // the purge, recording the message of the deepest cause in the chain; licenses already
            // added stay in the store.
            Throwable cause = ex;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            final String message = cause.getMessage();
            errors.add(message);
            NodeLogger.getLogger(getClass()).error(message, ex);
        }

        // Errors never become a failed job status; they appear in the dialog and the job still
        // returns OK.
        return showMessage(errors, addedLicenses);
    }

    private IStatus showMessage(final List<String> errors, final int addedLicenses) {
        final StringBuilder buf = new StringBuilder();
        // Example: two errors and nothing added give the header with "errors", two bullet lines
        // and "No new licenses added."; no errors and 3 added give just "3 new licenses added.",
        // and 1 added gives "1 new license added."
        if (!errors.isEmpty()) {
            buf.append("The following error").append(errors.size() > 1 ? "s " : " ")
                .append("occured while checking for new licenses:\n\n");
            for (final String err : errors) {
                buf.append(" \u25CF ").append(err).append('\n');
            }
        }
        if (addedLicenses == 0) {
            buf.append("No new licenses added.");
        } else {
            buf.append(addedLicenses).append(" new license").append(addedLicenses > 1 ? "s " : " ").append("added.");
        }

        final String message = buf.toString();

        // The job runs off the UI thread, so the dialog is opened through asyncExec on the
        // parent's display; any error selects the error dialog even when some licenses were added.
        m_parent.getDisplay().asyncExec(() -> {
            if (!errors.isEmpty()) {
                MessageDialog.openError(m_parent.getShell(), "License server", message);
            } else {
                MessageDialog.openInformation(m_parent.getShell(), "License server", message);
            }
        });

        return Status.OK_STATUS;
    }

}
