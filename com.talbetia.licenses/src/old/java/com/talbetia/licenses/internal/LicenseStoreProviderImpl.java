/*
 * Builds the default license store from a static license directory and a per-configuration user
 * license directory, purging expired user licenses each time a store is built. Each path helper
 * logs and returns null when its directory cannot be determined or used. If building or purging
 * fails with one of the caught exceptions, the error is logged and a store from the no-argument
 * constructor is returned instead.
 */
package com.talbetia.licenses.internal;

import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseStoreProvider;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.knime.core.node.NodeLogger;

/**
 * Implementation of {@link LicenseStoreProvider} that returns a license store with the default static directory.
 */
public class LicenseStoreProviderImpl implements LicenseStoreProvider {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(LicenseStoreProviderImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseStore getDefaultStore() {
        try {
            // Each call creates a new store, and either path may be null when its helper could not
            // resolve a directory.
            final LicenseStore ls = new LicenseStore(getStaticLicensePath(), getUserLicensePath());
            // Purges with argument 30 here, whereas the fetch jobs pass 0.
            ls.purgeExpiredUserLicenses(30);
            return ls;
        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException
                | XPathExpressionException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | IOException | ParserConfigurationException ex) {
            LOGGER.error("Could not create default license store: " + ex.getMessage(), ex);
            // The fallback means callers still receive a store object even when loading fails.
            return new LicenseStore();
        }
    }

    /**
     * Uses the "com.talbetia.licensedir" system property if set, otherwise "licenses" under the
     * install location. Returns null when neither gives an existing directory.
     */
    private static Path getStaticLicensePath() {
        final Path licenseDir;
        // The system property takes precedence over the install location, and its value is still
        // checked below for being an existing directory.
        final String userLoc = System.getProperty("com.talbetia.licensedir");
        if (userLoc != null) {
            licenseDir = Paths.get(userLoc);
        } else {
            final Location loc = Platform.getInstallLocation();
            if (loc == null) {
                LOGGER.error("Cannot detect KNIME installation directory");
                return null;
            }
            // Only a file URL can be turned into a local path; any other scheme yields null.
            if (!(loc.getURL().getProtocol().equals("file"))) {
                LOGGER.error("KNIME installation directory is not local");
                return null;
            }
            String path = loc.getURL().getPath();
            // On Windows the URL path carries a slash before the drive letter, so "/C:/apps/tool/"
            // becomes "C:/apps/tool/", which Paths.get accepts; paths without a drive letter are
            // left unchanged.
            if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*")) {
                path = path.substring(1);
            }
            licenseDir = Paths.get(path, "licenses");
        }
        // This also rejects a path that exists but is a regular file.
        if (!Files.isDirectory(licenseDir)) {
            LOGGER.warn("Could not find static KNIME license directory '" + licenseDir
                    + "' - no static licenses available");
            return null;
        }
        return licenseDir;
    }

    /**
     * Directory "com.talbetia.licenses" under the configuration location, created if absent. Returns
     * null if the location is unknown or creation fails.
     */
    private static Path getUserLicensePath() {
        final Location configLocation = Platform.getConfigurationLocation();
        if (configLocation == null) {
            LOGGER.error("Cannot detect KNIME configuration directory");
            return null;
        }
        final URL configURL = configLocation.getURL();
        if (configURL == null) {
            LOGGER.error("Cannot detect KNIME configuration directory");
            return null;
        }
        String path = configURL.getPath();
        // Same drive-letter handling as for the install location.
        if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*")) {
            path = path.substring(1);
        }
        Path licenseDir = Paths.get(path, "com.talbetia.licenses");
        try {
            // createDirectories succeeds when the directory already exists and also creates any
            // missing parents; a regular file at that path makes it fail, and the method then
            // returns null.
            Files.createDirectories(licenseDir);
        } catch (IOException e) {
            LOGGER.warn("Could not create user license directory '" + licenseDir
                    + "' - no user licenses available");
            return null;
        }
        return licenseDir;
    }

}
