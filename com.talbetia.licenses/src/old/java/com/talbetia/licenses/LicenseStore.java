package com.talbetia.licenses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * A store for all the used licenses in a KNIME installation.
 * 
 */
public final class LicenseStore implements Iterable<License> {
	private static final Logger LOGGER = Logger.getLogger(LicenseStore.class);

	private static final DirectoryStream.Filter<Path> XML_FILE_FILTER = new DirectoryStream.Filter<Path>() {

		@Override
		public boolean accept(Path entry) throws IOException {
			// The ".xml" match ignores case, so "LICENSE.XML" is read too.
			return entry.getFileName().toString().toLowerCase().endsWith(".xml");
		}

	};

	private static LicenseStore defaultStore;

	/**
	 * The store found through the provider service is cached. If the bundle or the service is
	 * missing, null is returned and the lookup is retried on the next call.
	 */
	public static synchronized LicenseStore getDefaultStore() {
		if (defaultStore == null) {
			final Bundle myself = FrameworkUtil.getBundle(LicenseStore.class);
			if (myself != null) {
				final BundleContext ctx = myself.getBundleContext();
				final ServiceReference<LicenseStoreProvider> ser = ctx.getServiceReference(LicenseStoreProvider.class);
				if (ser != null) {
					try {
						final LicenseStoreProvider provider = ctx.getService(ser);
						defaultStore = provider.getDefaultStore();
					} finally {
						// The service is released as soon as the store has been fetched. The store
						// reference outlives the service use.
						ctx.ungetService(ser);
					}
				}
			}
		}
		return defaultStore;
	}

	/**
	 * A concurrent key set lets licenses be added while other threads iterate, without a
	 * ConcurrentModificationException. Its iteration order is not insertion order.
	 */
	private final Set<License> m_licenses = ConcurrentHashMap.newKeySet();

	private final Path m_userDirectory;

	private final Path m_staticDirectory;

	private final List<LicenseStoreListener> m_listeners = new ArrayList<>();

	/**
	 * Creates a new empty license store.
	 */
	public LicenseStore() {
		m_userDirectory = null;
		m_staticDirectory = null;
	}

	/**
	 * Creates a new license store and reads all licenses from the given stream.
	 * 
	 * @param in
	 *            the stream to read the licenses from
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public LicenseStore(final InputStream in) throws NoSuchAlgorithmException, InvalidKeySpecException,
			ParserConfigurationException, SAXException, IOException, XPathExpressionException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		m_licenses.addAll(readLicenses(in, true, false, "<unknown source>"));
		m_userDirectory = null;
		m_staticDirectory = null;
		// Licenses are checked only after all of them have been read. The empty suffix leaves the
		// source out of the log messages.
		for (License lic : m_licenses) {
			checkLicense(lic, "");
		}
	}

	/**
	 * Creates a new license store and reads all licenses from the given directories (if present).<br/>
	 * Unparsable files are ignored.
	 * 
	 * @param staticDirectory
	 *            the directory with the static licenses, may be <code>null</code>
	 * @param userDirectory
	 *            the directory with the user licenses, may be <code>null</code>
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public LicenseStore(final Path staticDirectory, final Path userDirectory) throws NoSuchAlgorithmException,
			InvalidKeySpecException, IOException, ParserConfigurationException, XPathExpressionException,
			InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

		m_userDirectory = userDirectory;
		m_staticDirectory = staticDirectory;
		// Static licenses are read before user licenses. A user license equal to a static one is
		// then filtered as a duplicate.
		if (m_staticDirectory != null) {
			readDirectory(m_staticDirectory);
		}
		if (m_userDirectory != null) {
			readDirectory(m_userDirectory);
		}
	}

	private List<License> readLicenses(final InputStream in, final boolean filterDuplicates,
			final boolean addToUserDirectory, final String filename) throws ParserConfigurationException, SAXException,
			IOException, NoSuchAlgorithmException, InvalidKeySpecException, XPathExpressionException,
			InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

		NodeList nl;
		final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		fac.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final DocumentBuilder parser = fac.newDocumentBuilder();
		final InputSource is = new InputSource(in);
		// This forces the bytes to be decoded as UTF-8. addLicense(String) encodes with the same
		// charset.
		is.setEncoding("UTF-8");
		Document doc = parser.parse(is);
		List<License> licenses = new ArrayList<>();
		// A "Licenses" root holds several licenses as child elements. Any other root element is
		// itself read as a single license. Comments and text nodes are skipped by the Element
		// check.
		if ("Licenses".equals(doc.getDocumentElement().getNodeName())) {
			nl = doc.getDocumentElement().getChildNodes();
		} else {
			nl = doc.getChildNodes();
		}
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				try {
					final License lic = LicenseReader.getInstance().read((Element) nl.item(i));
					// This checks against the store, not against the list being built. Two equal
					// licenses in one input are therefore both returned.
					if (!m_licenses.contains(lic)) {
						licenses.add(lic);
						if (addToUserDirectory && m_userDirectory != null) {
							// A temp file name gets a unique part between prefix and suffix, so
							// adding a license with the same name never overwrites an earlier
							// file.
							final Path file = Files.createTempFile(m_userDirectory, lic.getLicenseName().name(), ".xml");
							try (OutputStream os = Files.newOutputStream(file)) {
								// This writes the license string of the parsed license, not the
								// raw input bytes.
								os.write(lic.getLicenseString().getBytes("UTF-8"));
							}
						}
					} else if (!filterDuplicates) {
						licenses.add(lic);
					}
				} catch (IllegalArgumentException ex) {
					LOGGER.warn("Could not read license from '" + filename + "': " + ex.getMessage(), ex);
				}
			}
		}
		return licenses;
	}

	private void checkLicense(final License lic, final String filename) {
		// filename is appended to each message as is, so callers pass "" or " [path]".
		LOGGER.info("License for '" + lic.getLicenseName() + "' licensed to " + lic.getCompany() + "/"
				+ lic.getCustomer() + " found" + filename);
		try {
			if (!lic.validate()) {
				LOGGER.error("License for '" + lic.getLicenseName() + "' is invalid" + filename);
			} else {
				LocalDate now = LocalDate.now();
				// The number of days from today until the expiry day is negative once the license
				// has expired.
				long diff = ChronoUnit.DAYS.between(now, lic.getExpirationDay());

				if (diff < 0) {
					LOGGER.warn("License for '" + lic.getLicenseName() + "' has expired on "
							+ License.DATE_FORMATTER.format(lic.getExpirationDay())
							+ "! Please renew your license." + filename);
					// Grace days extend use past expiry. For example, diff -3 with 10 grace days
					// reports another 7 days.
					if (diff + lic.getGrace().getDays() >= 0) {
						LOGGER.warn("License for '" + lic.getLicenseName() + "' will work for another "
								+ (diff + lic.getGrace().getDays()) + " days" + filename);
					}
				} else if ((diff - lic.getWarnPeriod().getDays()) < 0) {
					LOGGER.warn("License for '" + lic.getLicenseName() + "' will expire in " + diff
							+ " days. Please renew your license soon." + filename);
				}
			}
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | IllegalArgumentException ex) {
			LOGGER.error("License for '" + lic.getLicenseName() + "' is invalid" + filename, ex);
		}
	}

	private void readDirectory(final Path directory) throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException, ParserConfigurationException, XPathExpressionException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		LOGGER.info("Reading licenses from " + directory.toAbsolutePath());

		try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(directory, XML_FILE_FILTER)) {
			for (Path file : dirContents) {
				try (InputStream is = Files.newInputStream(file)) {
					List<License> licenses = readLicenses(is, true, false, file.toAbsolutePath().toString());
					m_licenses.addAll(licenses);
					for (License lic : licenses) {
						checkLicense(lic, " [" + file.toAbsolutePath().toString() + "]");
					}
				} catch (SAXException ex) {
					LOGGER.error("License file '" + file.toAbsolutePath() + "' is broken: " + ex.getMessage(), ex);
				} catch (IOException ex) {
					LOGGER.error("I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Re-reads the static licenses from the configured directory.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public void reloadStaticLicenses() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException,
			ParserConfigurationException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		// New licenses are added, but licenses whose files were removed stay in the store.
		// Listeners are notified even when nothing changed.
		if (m_staticDirectory != null) {
			readDirectory(m_staticDirectory);
			notifyListeners();
		}
	}

	/**
	 * Finds a license for the given feature. The first license that is not expired and matches host, user and
	 * instance ID is returned; if there is none, the first license for the feature is returned. If no license is
	 * found, <code>null</code> is returned.
	 * 
	 * @param feature
	 *            the LicenseFeatures
	 * @return the license for the feature or <code>null</code>
	 */
	public License getLicense(final LicenseFeatures feature) {
		License firstFoundLicense = null;

		// "First" means first in the set's iteration order, not the order in which licenses were
		// added. Server usage is not part of this selection.
		for (License lic : m_licenses) {
			if (lic.getLicenseName().getFeatures().contains(feature)) {
				if (firstFoundLicense == null) {
					firstFoundLicense = lic;
				}
				// A matching license returns at once. Otherwise the first feature match is
				// returned, even if it fails these checks.
				if (lic.checkExpiry() && lic.checkHost() && lic.checkUser() && lic.checkInstanceID()) {
					return lic;
				}
			}
		}
		return firstFoundLicense;
	}

	/**
	 * Checks whether an active license is available for the given feature.
	 * 
	 * @param feature
	 *            the LicenseFeatures
	 * @return <code>null</code> if a valid license is present, a string with a reason for the failure otherwise
	 */
	public String checkLicense(final LicenseFeatures feature) {
		License license = getLicense(feature);
		String message = null;
		if (license == null) {
			message = "No license for " + feature + " found";
		} else {
			// The order of the checks decides which single reason is reported. Any exception is
			// turned into the returned message and logged.
			try {
				if (!license.validate()) {
					message = "License for " + license.getLicenseName() + " is invalid";
				} else if (!license.checkExpiry()) {
					message = license.getLicenseName() + " license has expired on "
							+ License.DATE_FORMATTER.format(license.getExpirationDay());
					if (license instanceof DerivedLicense) {
						message += " and could not be renewed.\nPlease check the connection to the license server.";
					}
				} else if (!license.checkHost()) {
					message = license.getLicenseName() + " is not licensed for this host";
				} else if (!license.checkUser()) {
					message = license.getLicenseName() + " is not licensed for this user";
				} else if (!license.checkInstanceID()) {
					message = license.getLicenseName() + " is not licensed for this KNIME installation";
				} else if (!license.checkServerUsage()) {
					message = license.getLicenseName() + " is not licensed for usage with a KNIME Server";
				}

			} catch (Exception ex) {
				message = "Error while validating license for " + license.getLicenseName() + ": " + ex.getMessage();
				LOGGER.error(message, ex);
			}
		}
		return message;
	}

	/**
	 * Returns an iterator over all currently managed licenses.
	 * 
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<License> iterator() {
		return m_licenses.iterator();
	}

	/**
	 * Returns a stream over all currently managed licenses.
	 * 
	 * @return a stream of the licenses
	 */
	public Stream<License> stream() {
		return m_licenses.stream();
	}

	/**
	 * Returns the number of currently managed licenses.
	 * 
	 * @return the number of licenses
	 */
	public int size() {
		return m_licenses.size();
	}

	/**
	 * Adds a new license from the given file.
	 * 
	 * @param file
	 *            the license file to be added
	 * @param addToUserDirectory
	 *            if set to true, the license is persisted to the user directory
	 * @return <code>true</code> if a license was successfully added, <code>false</code> otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 */
	public boolean addLicense(final Path file, final boolean addToUserDirectory)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException,
			SAXException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		try (InputStream is = Files.newInputStream(file)) {
			List<License> licenses = readLicenses(is, true, addToUserDirectory, file.toAbsolutePath().toString());
			for (License lic : licenses) {
				m_licenses.add(lic);
				checkLicense(lic, " [" + file.toAbsolutePath() + "]");
			}
			// false means nothing new was read: either every license was already present or none
			// could be parsed. Listeners are notified only when something was added.
			if (licenses.isEmpty()) {
				return false;
			}
			notifyListeners();
			return true;
		}
	}

	/**
	 * Adds a new license from the given string.
	 * 
	 * @param license
	 *            the string representation of a license
	 * @param addToUserDirectory
	 *            if set to true, the license is persisted to the user directory
	 * @return <code>true</code> if a license was successfully added, <code>false</code> otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 */
	public boolean addLicense(final String license, final boolean addToUserDirectory)
			throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
			IOException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		try (InputStream is = new ByteArrayInputStream(license.getBytes("UTF-8"))) {
			List<License> licenses = readLicenses(is, true, addToUserDirectory, "<unknown source>");
			for (License lic : licenses) {
				m_licenses.add(lic);
				checkLicense(lic, "");
			}
			// false means nothing new was read: either every license was already present or none
			// could be parsed. Listeners are notified only when something was added.
			if (licenses.isEmpty()) {
				return false;
			}
			notifyListeners();
			return true;
		}
	}

	/**
	 * Adds a new license from the given stream.
	 * 
	 * @param is
	 *            a stream that represents a license
	 * @param addToUserDirectory
	 *            if set to true, the license is persisted to the user directory
	 * @return <code>true</code> if a license was successfully added, <code>false</code> otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 */
	public boolean addLicense(final InputStream is, final boolean addToUserDirectory)
			throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
			IOException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The stream is not closed here, so it stays owned by the caller.
		List<License> licenses = readLicenses(is, true, addToUserDirectory, "<unknown source>");
		for (License lic : licenses) {
			m_licenses.add(lic);
			checkLicense(lic, "");
		}
		// false means nothing new was read: either every license was already present or none could
		// be parsed. Listeners are notified only when something was added.
		if (licenses.isEmpty()) {
			return false;
		}
		notifyListeners();
		return true;
	}

	/**
	 * Removes all expired and broken licenses from the user directory if they are expired for the configured number of
	 * days.
	 * 
	 * @param days
	 *            the number of days a license must have been expired before it is removed
	 * 
	 * @throws IOException
	 * @throws XPathExpressionException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public void purgeExpiredUserLicenses(final int days) throws IOException, XPathExpressionException,
			InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		if (m_userDirectory == null) {
			return;
		}
		LocalDate now = LocalDate.now();
		boolean licenseRemoved = false;
		try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(m_userDirectory, XML_FILE_FILTER)) {
			for (Path file : dirContents) {
				try (InputStream is = Files.newInputStream(file)) {
					long smallestDiff = 0;
					// Duplicates are kept here, so licenses already in the store are still
					// returned and can be removed from the store below.
					List<License> licenses = readLicenses(is, false, false, file.toAbsolutePath().toString());
					for (License lic : licenses) {
						long diff = ChronoUnit.DAYS.between(now, lic.getExpirationDay());
						diff += lic.getGrace().getDays();
						smallestDiff = Math.max(smallestDiff, diff);
					}
					// The file is deleted as a whole, together with all licenses it holds.
					if (-smallestDiff >= days) {
						Files.delete(file);
						LOGGER.info("Removing expired license file '" + file.toAbsolutePath() + "'");
						licenseRemoved |= m_licenses.removeAll(licenses);
					}
				} catch (SAXException ex) {
					// A file that cannot be parsed as XML is deleted. An IOException thrown by
					// this delete is not caught by the sibling handlers and ends the purge.
					LOGGER.info("Removing broken license file '" + file.toAbsolutePath() + "'", ex);
					Files.delete(file);
				} catch (IOException ex) {
					LOGGER.error("I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException
						| ParserConfigurationException ex) {
					// ignored
				}
			}
		}
		if (licenseRemoved) {
			notifyListeners();
		}
	}

	/**
	 * Removes all invalid user licenses from the user directory.
	 * 
	 * @throws IOException
	 */
	public void purgeInvalidUserLicenses() throws IOException {
		if (m_userDirectory == null) {
			return;
		}
		boolean licenseRemoved = false;
		try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(m_userDirectory, XML_FILE_FILTER)) {
			for (Path file : dirContents) {
				try (InputStream is = Files.newInputStream(file)) {
					boolean invalid = true;
					List<License> licenses = readLicenses(is, false, false, file.toAbsolutePath().toString());
					for (License lic : licenses) {
						// The file is deleted only if every license in it fails the host or the
						// instance ID check. A file with no readable license keeps the flag true
						// and is deleted as well.
						invalid &= !lic.checkHost() || !lic.checkInstanceID();
					}
					if (invalid) {
						Files.delete(file);
						LOGGER.info("Removing invalid license file '" + file.toAbsolutePath() + "'");
						licenseRemoved |= m_licenses.removeAll(licenses);
					}
				} catch (SAXException ex) {
					// An IOException thrown by this delete is not caught by the sibling handlers
					// and ends the purge.
					LOGGER.info("Removing broken license file '" + file.toAbsolutePath() + "'", ex);
					Files.delete(file);
				} catch (IOException ex) {
					LOGGER.error("I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException | XPathExpressionException
						| InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException
						| BadPaddingException ex) {
					// ignored
				}
			}
		}
		if (licenseRemoved) {
			notifyListeners();
		}
	}

	/**
	 * Reports whether a license exists for a specific feature and whether it is valid. Invalid features are always
	 * reported as invalid licenses.
	 * 
	 * @param featureName
	 *            the feature name
	 * @return <code>true</code> if a valid license exists for the feature
	 */
	public static boolean validLicense(final String featureName) {
		try {
			// An unknown name, a missing default store or a missing license throws. Every such
			// case is reported as false.
			LicenseFeatures lf = LicenseFeatures.valueOf(featureName);
			final License lic = LicenseStore.getDefaultStore().getLicense(lf);
			return lic.checkAll();
		} catch (Exception ex) {
			return false;
		}
	}

	private void notifyListeners() {
		for (LicenseStoreListener l : m_listeners) {
			l.licensesChanged(this);
		}
	}

	/**
	 * Adds a listener that is notified whenever the set of licenses changes.
	 * 
	 * @param l
	 *            the listener to add
	 */
	public void addListener(final LicenseStoreListener l) {
		m_listeners.add(l);
	}

	/**
	 * Removes a previously added listener.
	 * 
	 * @param l
	 *            the listener to remove
	 */
	public void removeListener(final LicenseStoreListener l) {
		m_listeners.remove(l);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Equality and hash use only the license set. Directories and listeners are ignored.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_licenses == null) ? 0 : m_licenses.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LicenseStore other = (LicenseStore) obj;
		// Equality and hash use only the license set. Directories and listeners are ignored.
		return Objects.equals(m_licenses, other.m_licenses);
	}
}
