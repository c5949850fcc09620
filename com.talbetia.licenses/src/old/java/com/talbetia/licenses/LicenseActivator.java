/*
 * Bundle lifecycle for the license plug-in. On start it registers an InstanceIDProvider service,
 * then builds the shared default LicenseStore from two directories and purges expired user
 * licenses. One directory holds static licenses; the other is a per-configuration directory for
 * user licenses. Each directory lookup builds a filesystem path from a system property or an
 * Eclipse platform location, and logs and returns null instead of throwing. On stop it unregisters
 * the service, then cancels and waits for jobs in the family named after the bundle before the
 * superclass stops.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.service.datalocation.Location;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class LicenseActivator extends Plugin {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(LicenseActivator.class);

    /**
     * Handle from registerService, kept so stop can unregister the provider; it stays null if
     * start failed before registration.
     */
    private ServiceRegistration m_instanceIDProviderService;

    /** {@inheritDoc} */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);

        // Registered under the interface's class name with no service properties.
        m_instanceIDProviderService = context.registerService(InstanceIDProvider.class.getName(), new InstanceIDProviderImpl(), null);

        // Any failure while loading licenses is only logged, so the bundle still starts; if the
        // constructor throws, the assignment to defaultStore does not happen and the purge is
        // skipped.
        try {
            // read licenses files on startup
            LicenseStore.defaultStore = new LicenseStore(getStaticLicensePath(), getUserLicensePath());
            LicenseStore.getDefaultStore().purgeExpiredUserLicenses(30);
        } catch (Exception ex) {
            LOGGER.error("Error while reading licenses: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return directory for static licenses, or null if none exists
     */
    private static Path getStaticLicensePath() {
        // An explicit license directory from this system property replaces the installation-based
        // lookup entirely.
        String userLoc = System.getProperty("com.talbetia.licensedir");
        Path licenseDir;
        if (userLoc != null) {
            licenseDir = Paths.get(userLoc);
        } else {
            Location loc = Platform.getInstallLocation();
            if (loc == null) {
                LOGGER.error("Cannot detect KNIME installation directory");
                return null;
            }

            // Only a file: URL can be turned into a Path below, so any other protocol yields no
            // static directory.
            if (!loc.getURL().getProtocol().equals("file")) {
                LOGGER.error("KNIME installation directory is not local");
                return null;
            }

            String path = loc.getURL().getPath();
            // On Windows a file URL path looks like "/C:/KNIME/"; the leading slash is dropped to
            // give "C:/KNIME/", which Paths.get accepts.
            if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*")) {
                path = path.substring(1);
            }

            licenseDir = Paths.get(path, "licenses");
        }

        // Covers both a property value and the derived install path: a missing directory or a
        // regular file means no static licenses.
        if (!Files.isDirectory(licenseDir)) {
            LOGGER.warn("Could not find static KNIME license directory '" + licenseDir + "' - no static licenses available");
            return null;
        } else {
            return licenseDir;
        }
    }

    /**
     * @return directory for user licenses, or null if it could not be created
     */
    private static Path getUserLicensePath() {
        Location configLocation = Platform.getConfigurationLocation();
        if (configLocation != null) {
            URL configURL = configLocation.getURL();
            if (configURL != null) {
                String path = configURL.getPath();
                // Same leading-slash handling as for the install location, so "/D:/conf/" becomes
                // "D:/conf/".
                if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*")) {
                    path = path.substring(1);
                }
                Path licenseDir = Paths.get(path, "com.talbetia.licenses");
                // checks implicitly whether licenseDir is file and not directory
                try {
                    // Creates the directory and any missing parents; it throws if the path exists
                    // as a regular file, which leads to the null return below.
                    Files.createDirectories(licenseDir);
                    return licenseDir;
                } catch (IOException ex) {
                    LOGGER.warn("Could not create user license directory '" + licenseDir + "' - no user licenses available");
                    return null;
                }
            } else {
                LOGGER.error("Cannot detect KNIME configuration directory");
                return null;
            }
        } else {
            LOGGER.error("Cannot detect KNIME configuration directory");
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void stop(final BundleContext context) throws Exception {
        if (m_instanceIDProviderService != null) {
            m_instanceIDProviderService.unregister();
        }

        // cancel and wait for all jobs belonging to this bundle's job family
        final IJobManager jobMan = Job.getJobManager();
        // Cancel first, then join, so running jobs of this family get the cancel request before
        // stop blocks waiting for them to finish.
        jobMan.cancel(context.getBundle().getSymbolicName());
        jobMan.join(context.getBundle().getSymbolicName(), null);
        super.stop(context);
    }
}
