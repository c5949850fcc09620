/*
 * Builds the default LicenseStore from a static license directory and a per-user directory under
 * the Eclipse configuration location, then purges expired user licenses. Either path may be null
 * when its directory cannot be found or created. Any of the listed exceptions is logged and
 * replaced by a store from the no-argument constructor.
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

public class LicenseStoreProviderImpl implements LicenseStoreProvider {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(LicenseStoreProviderImpl.class);

	@Override
	public LicenseStore getDefaultStore() {
		try {
			LicenseStore ls = new LicenseStore(getStaticLicensePath(), getUserLicensePath());
			ls.purgeExpiredUserLicenses(30);
			return ls;
		} catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | XPathExpressionException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException
				| ParserConfigurationException ex) {
			LOGGER.error("Could not create default license store: " + ex.getMessage(), ex);
			// Callers get a store instead of one of these checked exceptions.
			return new LicenseStore();
		}
	}

	/**
	 * Returns null when no directory can be found. The com.talbetia.licensedir system property
	 * overrides the "licenses" folder under the install location.
	 */
	private static Path getStaticLicensePath() {
		final Path licenseDir;
		String userLoc = System.getProperty("com.talbetia.licensedir");
		// The system property takes precedence, and its path is not checked for protocol or drive
		// prefix.
		if (userLoc != null) {
			licenseDir = Paths.get(userLoc);
		} else {
			Location loc = Platform.getInstallLocation();
			if (loc == null) {
				LOGGER.error("Cannot detect KNIME installation directory");
				return null;
			} else if (!loc.getURL().getProtocol().equals("file")) {
				LOGGER.error("KNIME installation directory is not local");
				return null;
			} else {
				String path = loc.getURL().getPath();
				// Windows file URLs yield paths like "/C:/knime/"; the leading slash is stripped
				// so Paths.get accepts it.
				if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*"))
					path = path.substring(1);
				licenseDir = Paths.get(path, "licenses");
			}
		}
		// A missing path, or one that is not a directory, yields null rather than an error.
		if (!Files.isDirectory(licenseDir)) {
			LOGGER.warn("Could not find static KNIME license directory '" + licenseDir
					+ "' - no static licenses available");
			return null;
		}
		return licenseDir;
	}

	private static Path getUserLicensePath() {
		final Path licenseDir;
		Location configLocation = Platform.getConfigurationLocation();
		// A null location and a null URL both log the same error and return null.
		if (configLocation != null) {
			URL configURL = configLocation.getURL();
			if (configURL != null) {
				String path = configURL.getPath();
				if ("win32".equals(Platform.getOS()) && path.matches("^/[a-zA-Z]:/.*"))
					path = path.substring(1);
				licenseDir = Paths.get(path, "com.talbetia.licenses");
				try {
					// createDirectories succeeds if the directory already exists, so repeated
					// calls are harmless.
					Files.createDirectories(licenseDir);
				} catch (IOException ex) {
					LOGGER.warn("Could not create user license directory '" + licenseDir
							+ "' - no user licenses available", ex);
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
		return licenseDir;
	}

}
