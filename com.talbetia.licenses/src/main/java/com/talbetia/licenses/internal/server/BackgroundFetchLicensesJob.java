/*
 * Fetches licenses in the background from the license server set in preferences or, when none is
 * set, from the first mounted server that offers licenses. run wraps internalRun and turns every
 * failure into a log entry plus an OK status, so the job never reports an error status.
 * internalRun picks the address and the license types, checks out licenses in one request, adds
 * each one to the default license store and then purges expired user licenses. Cancellation is
 * checked after each network step.
 */
package com.talbetia.licenses.internal.server;

import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.client.licenses.LicenseClient;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.licenses.LicenseStore;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.HostUtils;
import org.knime.core.util.KNIMEJob;
import org.knime.core.util.User;
import org.osgi.framework.FrameworkUtil;

/**
 * Job that is run in the background and fetches new licenses from the configured (or the first auto-detected)
 * license server.
 */
public class BackgroundFetchLicensesJob extends KNIMEJob {

    /** Constructor */
    public BackgroundFetchLicensesJob() {
        // setUser(false) marks this as a system-started job rather than a user-initiated one, so
        // the platform does not treat it as a foreground user job.
        super("Check for new licenses", FrameworkUtil.getBundle(StartupLicensesChecker.class));
        setUser(false);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        monitor.beginTask("Checking for new licenses", IProgressMonitor.UNKNOWN);

        try {
            return internalRun(monitor);
        } catch (Exception ex) {
            // When getRootCause yields null, the exception itself is classified instead.
            final Throwable cause = ExceptionUtils.getRootCause(ex) != null ? ExceptionUtils.getRootCause(ex) : ex;
            // Unknown host and socket timeout are only warnings; every other cause is logged as an
            // error carrying the root cause's message.
            if (cause instanceof UnknownHostException) {
                NodeLogger.getLogger(getClass()).warn("Error while fetching licenses from license server '"
                        + LicenseServerPreferences.getInstance().getAddress().orElse(null)
                        + "' because its hostname is unknown", ex);
            } else if (cause instanceof SocketTimeoutException) {
                NodeLogger.getLogger(getClass()).warn("Error while fetching licenses from license server '"
                    + LicenseServerPreferences.getInstance().getAddress().orElse(null)
                    + "' because it's unreachable", ex);
            } else {
                NodeLogger.getLogger(getClass()).error("Error while fetching licenses from license server '"
                        + LicenseServerPreferences.getInstance().getAddress().orElse(null) + "': "
                        + cause.getMessage(), ex);
            }
            // Returning OK even after a failure keeps the job from reporting an error status; the
            // log holds the details.
            return Status.OK_STATUS;
        }
    }

    private IStatus internalRun(final IProgressMonitor monitor) throws Exception {
        Optional<URI> address = LicenseServerPreferences.getInstance().getAddress();
        final Collection<String> licenseTypes;
        // Without a configured address, the requested types are every type the detected server
        // lists, rather than the subset stored in preferences.
        if (!address.isPresent()) {
            // fetch license types from server
            monitor.subTask("Auto-detecting license server");

            // findFirstLicenseServer already queries each mounted server for licenses, so an empty
            // result means no reachable server offers any.
            address = findFirstLicenseServer();
            if (!address.isPresent()) {
                return Status.OK_STATUS;
            }

            final LicenseClient client = new LicenseClient(address.get());
            // populate available license types
            final List<MasterLicenseInfo> licenses = client.listAvailableLicenses();
            licenseTypes = licenses.stream().map(l -> l.getLicenseType()).collect(Collectors.toList());
        } else {
            // fetch license types from preferences
            licenseTypes = LicenseServerPreferences.getInstance().getRequestedLicenseTypes();
        }
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }

        // An empty type list, for example a configured server with no types selected, ends the job
        // without contacting the server.
        if (licenseTypes.isEmpty()) {
            // nothing to do.
            return Status.OK_STATUS;
        }

        // request licenses
        monitor.subTask("Requesting licenses from server");

        // address is present here in both branches: the auto-detect branch returned earlier when
        // it was empty, and the else branch only runs when it was present.
        final LicenseClient client = new LicenseClient(address.get());
        // The request carries the current user name and the host's MAC addresses, and its first
        // field is left null.
        final LicenseRequest request = new LicenseRequest(null, User.getUsername(), HostUtils.determineHostMACs());
        final Collection<String> licenses = client.checkoutLicenses(licenseTypes, request);

        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }

        // add licenses to license store
        monitor.subTask("Adding new licenses");
        // An exception from addLicense propagates to run, so licenses after the failing one are
        // not added and the purge is skipped.
        for (final String lic : licenses) {
            LicenseStore.getDefaultStore().addLicense(lic, true);
        }
        // Purges with argument 0, whereas the default store provider passes 30 when it builds a
        // store.
        LicenseStore.getDefaultStore().purgeExpiredUserLicenses(0);

        return Status.OK_STATUS;
    }

    /**
     * Takes the first element of the array from findLicenseServers; that server's REST address may
     * itself be absent, in which case internalRun also stops.
     */
    private static Optional<URI> findFirstLicenseServer() {
        ExplorerServerContentProvider[] servers = FindLicenseServersJob.findLicenseServers();
        if (servers.length == 0) {
            return Optional.empty();
        }
        return servers[0].getRESTAddress();
    }

}
