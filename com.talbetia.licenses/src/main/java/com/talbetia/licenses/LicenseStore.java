package com.talbetia.licenses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * A store for licenses.
 *
 */
public final class LicenseStore implements Iterable<License> {

    private static final Log LOGGER = LogFactory.getLog(LicenseStore.class);

    /** Filter for license files (which are XML-files merely). */
    private static final DirectoryStream.Filter<Path> XML_FILE_FILTER =
        (Path p) -> p.getFileName().toString().toLowerCase().endsWith(".xml");

    /**
     * Prefix for the names of uploaded license files that come without a proposed name.
     */
    private static final String UPLOADED_LICENSE_FILE_PREFIX = "uploaded-license-";

    /**
     * A system-wide cached store object.
     */
    private static LicenseStore defaultStore;

    /** The collection of all licenses, synchronized. */
    private final Set<License> m_licenses = Collections.synchronizedSet(new LinkedHashSet<License>());

    private final Path m_userDirectory;

    private final Path m_staticDirectory;

    /**
     * Used to notify clients if the set of licenses changes.
     */
    private final List<LicenseStoreListener> m_listeners = new ArrayList<LicenseStoreListener>();

    /**
     * @return the static store for this JVM, might return null if no store provider is available
     */
    public static synchronized LicenseStore getDefaultStore() {
        // Only a non-null store is cached, so a missing provider is looked up again on the next
        // call. Outside an OSGi framework getBundle gives null and so does this method.
        if (defaultStore == null) {
            Bundle myself = FrameworkUtil.getBundle(LicenseStore.class);
            if (myself != null) {
                BundleContext ctx = myself.getBundleContext();
                ServiceReference<LicenseStoreProvider> ser = ctx.getServiceReference(LicenseStoreProvider.class);
                if (ser != null) {
                    try {
                        LicenseStoreProvider provider = ctx.getService(ser);
                        defaultStore = provider.getDefaultStore();
                    } finally {
                        // The service reference is released right away; only the store object it
                        // returned is kept.
                        ctx.ungetService(ser);
                    }
                }
            }
        }
        return defaultStore;
    }

    /**
     * Empty store that just collects licenses.
     */
    public LicenseStore() {
        m_userDirectory = null;
        m_staticDirectory = null;
    }


    /**
     * Create a store with the licenses read from the given stream.
     *
     * @param in
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     */
    public LicenseStore(final InputStream in)
        throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
        IOException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        // The store is still empty here, so filtering duplicates only drops nothing; repeated
        // licenses collapse in the set.
        m_licenses.addAll(readLicenses(in, true, false, "<unknown source>"));
        m_userDirectory = null;
        m_staticDirectory = null;
        for (License lic : m_licenses) {
            checkLicense(lic, "");
        }
    }


    /**
     * Create a store for License files and read all licenses found below the given directories.
     * @param staticDirectory directory to read license files
     * @param userDirectory directory to use to store updates if received
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public LicenseStore(final Path staticDirectory, final Path userDirectory) throws NoSuchAlgorithmException,
        InvalidKeySpecException, IOException, ParserConfigurationException, XPathExpressionException,
        InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        m_userDirectory = userDirectory;
        m_staticDirectory = staticDirectory;
        // The static directory is read first, so its licenses precede user-directory licenses in
        // iteration order.
        if (m_staticDirectory != null) {
            readDirectory(m_staticDirectory);
        }
        if (m_userDirectory != null) {
            readDirectory(m_userDirectory);
        }
    }


    private List<License> readLicenses(final InputStream in, final boolean filterDuplicates,
        final boolean addToUserDirectory, final String filename)
        throws ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException,
        InvalidKeySpecException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException {
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // Turns on the JAXP processing limits for the parser, since documents also come from
        // uploads and strings.
        fac.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        fac.setNamespaceAware(true);
        DocumentBuilder parser = fac.newDocumentBuilder();
        InputSource is = new InputSource(in);
        // Forces UTF-8 decoding, matching the bytes produced by addLicense(String).
        is.setEncoding("UTF-8");
        final Document doc = parser.parse(is);

        final List<License> licenses = new ArrayList<License>();
        final NodeList nl;
        // With a "Licenses" root, each child element is one license. Otherwise the document's own
        // children are used, which leaves the root element as the single license; text, comments
        // and processing instructions are skipped by the Element test below.
        if ("Licenses".equals(doc.getDocumentElement().getNodeName())) {
            nl = doc.getDocumentElement().getChildNodes();
        } else {
            nl = doc.getChildNodes();
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                processLicense(filterDuplicates, addToUserDirectory, filename, licenses, (Element)nl.item(i));
            }
        }
        return licenses;
    }


    private void processLicense(final boolean filterDuplicates, final boolean addToUserDirectory,
        final String filename, final List<License> licenses, final Element element)
        throws InvalidKeyException, XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException,
        NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        try {
            final License lic = LicenseReader.getInstance().read(element);
            // Only licenses not yet in the store are written to the user directory, so re-adding a
            // known license creates no new file. Duplicates within the same document are both kept
            // in the returned list, but the store set holds one.
            if (!m_licenses.contains(lic)) {
                licenses.add(lic);
                if (addToUserDirectory && (m_userDirectory != null)) {
                    // The name starts with the license type and ends in ".xml" so XML_FILE_FILTER
                    // picks the file up on the next directory read. The random middle part keeps
                    // several licenses of one type from overwriting each other.
                    Path file = Files.createTempFile(m_userDirectory, lic.getLicenseName().name(), ".xml");
                    try (OutputStream os = Files.newOutputStream(file)) {
                        os.write(lic.getLicenseString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            } else if (!filterDuplicates) {
                licenses.add(lic);

            }
        } catch (IllegalArgumentException ex) {
            // A malformed license element is logged and skipped so the remaining elements of the
            // document are still read.
            LOGGER.warn("Could not read license from '" + filename + "': " + ex.getMessage(), ex);
        }
    }


    private static void checkLicense(final License lic, final String filename) {
        // The filename argument is appended as a suffix, e.g. " [path]", or "" when there is no
        // file.
        LOGGER.info(
            "License for '" + lic.getLicenseName() + "' licensed to " + lic.getCompany() + "/" + lic.getCustomer()
                + " found" + filename);
        try {
            if (!lic.validate()) {
                LOGGER.error("License for '" + lic.getLicenseName() + "' is invalid" + filename);
            } else {
                LocalDate now = LocalDate.now();
                // Whole days from today to the expiry day; negative means expired, 0 means it
                // expires today and still counts as unexpired.
                long diff = ChronoUnit.DAYS.between(now, lic.getExpirationDay());
                if (diff < 0) {
                    LOGGER.warn("License for '" + lic.getLicenseName() + "' has expired on "
                        + License.DATE_FORMATTER.format(lic.getExpirationDay())
                        + "! Please renew your license." + filename);
                    // Grace days remaining, e.g. expired 2 days ago with 5 grace days logs
                    // "another 3 days". Once grace is used up only the expiry warning is logged.
                    if ((diff + lic.getGrace().getDays()) >= 0) {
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
        // Only names ending in ".xml" in any letter case are read; subdirectories are not
        // descended into.
        try (final DirectoryStream<Path> dirContents = Files.newDirectoryStream(directory, XML_FILE_FILTER)) {
            final List<Path> sortedFiles = new ArrayList<>();
            dirContents.forEach(sortedFiles::add);
            // Newest file first, by the later of creation and modification time. Licenses are
            // appended to a LinkedHashSet and getLicense returns the first valid match, so
            // licenses from newer files win when several are valid. Files whose attributes cannot
            // be read get 0 and sort last.
            Collections.sort(sortedFiles, Comparator.comparingLong(LicenseStore::getLastModifiedTime).reversed());

            for (Path file : sortedFiles) {
                try (InputStream is = Files.newInputStream(file)) {
                    List<License> licenses = readLicenses(is, true, false, file.toAbsolutePath().toString());
                    m_licenses.addAll(licenses);
                    for (License lic : licenses) {
                        checkLicense(lic, " [" + file.toAbsolutePath().toString() + "]");
                    }
                } catch (SAXException ex) {
                    LOGGER.error("License file '" + file.toAbsolutePath() + "' is broken: " + ex.getMessage(), ex);
                } catch (IOException ex) {
                    LOGGER.error(
                        "I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
                }
            }
        }
    }


    /**
     * Reload all licenses from the static directory. Does nothing if the directory was not set up during creation.
     *
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException If the files in the directory cannot be read.
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     */
    public void reloadStaticLicenses() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException,
        ParserConfigurationException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException {
        // readDirectory only adds, so licenses from files removed since the last read stay in the
        // store. Listeners are notified even if nothing new was found.
        if (m_staticDirectory != null) {
            readDirectory(m_staticDirectory);
            notifyListeners();
        }
    }


    /**
     * Obtains the license corresponding to {@code feature} from this store.
     *
     * There might be multiple licenses to be checked. The first license that passes all checks is returned; if none
     * does, the first license found for the feature is returned, whose validity cannot be ensured.
     *
     * @param feature the feature to look for
     * @return a license, that eventually does not grant permission due to several possible problems, or {@code null} if
     *         no license for this feature was found
     */
    public License getLicense(final LicenseFeatures feature) {
        License firstFoundLicense = null;
        for (License lic : m_licenses) {
            if (lic.getLicenseName().getFeatures().contains(feature)) {
                if (firstFoundLicense == null) {
                    firstFoundLicense = lic;
                }
                try {
                    // The && chain stops at the first failing check, so validate runs only after
                    // all others pass. A crypto exception is logged and the search continues with
                    // the next matching license.
                    if (lic.checkExpiry() && lic.checkHost() && lic.checkUser() &&
                        lic.checkInstanceID() && lic.checkLicenseVersion() &&
                            lic.validate()) {
                        return lic;
                    }
                } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException ex) {
                    LOGGER.error("Error while validating license '" + lic + "': " + ex.getMessage(), ex);
                }
            }
        }
        // May be a license that failed the checks; callers still have to check it, as
        // checkLicense(LicenseFeatures) does.
        return firstFoundLicense;
    }

    /**
     * Obtains the license of type {@code type} from this store.
     *
     * There might be multiple licenses to be checked. The first license that passes all checks is returned; if none
     * does, the first license found for the type is returned, whose validity cannot be ensured.
     *
     * @param type the license type to look for
     * @return a license, that eventually does not grant permission due to several possible problems, or {@code null} if
     *         no license of this type was found
     */
    public License getLicense(final LicenseTypes type) {
        License firstFoundLicense = null;
        for (License lic : m_licenses) {
            // Matches the exact license type only, whereas getLicense(LicenseFeatures) accepts any
            // type whose feature set contains the feature.
            if (lic.getLicenseName() == type) {
                if (firstFoundLicense == null) {
                    firstFoundLicense = lic;
                }
                try {
                    if (lic.checkExpiry() && lic.checkHost() && lic.checkUser() &&
                        lic.checkInstanceID() && lic.checkLicenseVersion() &&
                            lic.validate()) {
                        return lic;
                    }
                } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException ex) {
                    LOGGER.error("Error while validating license '" + lic + "': " + ex.getMessage(), ex);
                }
            }
        }
        return firstFoundLicense;
    }


    /**
     * Checks a feature.
     *
     * @param feature to get checked for
     * @return the error message for the user or {@code null}.
     */
    public String checkLicense(final LicenseFeatures feature) {
        License license = getLicense(feature);
        String message = null;
        if (license == null) {
            message = "No license for " + feature + " found";
        } else {
            message = checkLicense(license);
        }
        return message;
    }

    /**
     * Checks a license type.
     *
     * @param type to get checked for
     *
     * @return the error message for the user or {@code null}.
     */
    public String checkLicense(final LicenseTypes type) {
        License license = getLicense(type);
        String message = null;
        if (license == null) {
            message = "No license for " + type + " found";
        } else {
            message = checkLicense(license);
        }
        return message;
    }

    /**
     * Checks the given license
     *
     * @param license to software license
     * @return the error message for the user or {@code null}.
     */
    private static String checkLicense(final License license) {
        String message;
        try {
            // The order decides which single message the user sees: version, then signature, then
            // expiry, host, user and instance id. Any exception is turned into a message and
            // logged instead of propagating.
            if (!license.checkLicenseVersion()) {
                message = "License for " + license.getLicenseName()
                    + " was generated with an unknown/future version";
            } else if (!license.validate()) {
                message = "License for " + license.getLicenseName() + " is invalid";
            } else if (!license.checkExpiry()) {
                message = license.getLicenseName() + " license has expired on "
                    + License.DATE_FORMATTER.format(license.getExpirationDay());
                // For a DerivedLicense the text also points at the license server connection.
                if (license instanceof DerivedLicense) {
                    message += " and could not be renewed.\n"
                            + "Please check the connection to the license server.";
                }
            } else if (!license.checkHost()) {
                message = license.getLicenseName() + " is not licensed for this host";
            } else if (!license.checkUser()) {
                message = license.getLicenseName() + " is not licensed for this user";
            } else if (!license.checkInstanceID()) {
                message = license.getLicenseName() + " is not licensed for this KNIME installation";
            } else {
                message = null;
            }
        } catch (Exception ex) {
            message = "Error while validating license for " + license.getLicenseName() + ": " + ex.getMessage();
            LOGGER.error(message, ex);
        }
        return message;
    }


    @Override
    public Iterator<License> iterator() {
        // The iterator is backed by the live license set.
        return m_licenses.iterator();
    }


    /**
     * @return a stream of the licenses
     */
    public Stream<License> stream() {
        return m_licenses.stream();
    }


    /**
     * @return number of licenses
     */
    public int size() {
        return m_licenses.size();
    }


    /**
     * Reads a license or license key from the {@code file} and adds it to all licenses in the store.
     * @param file path to license/licensekey file
     * @param addToUserDirectory add to the user storage
     *
     * @return true if at least one license was read from the file
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     */
    public boolean addLicense(final Path file, final boolean addToUserDirectory) throws IOException,
        NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
        XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        try (InputStream is = Files.newInputStream(file)) {
            List<License> licenses =
                readLicenses(is, true, addToUserDirectory, file.toAbsolutePath().toString());
            for (License lic : licenses) {
                m_licenses.add(lic);
                checkLicense(lic, " [" + file.toAbsolutePath() + "]");
            }
            // Listeners are notified only when at least one license was read, and once per call
            // rather than per license.
            if (!licenses.isEmpty()) {
                notifyListeners();
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Reads a license or license key from a string containing the XML and adds it to all licenses in the store.
     * @param license string containing the XML data
     * @param addToUserDirectory add to the user storage
     *
     * @return true if at least one license was read from the string
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     */
    public boolean addLicense(final String license, final boolean addToUserDirectory)
        throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
        IOException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        // Encoded as UTF-8 to match the fixed decoding in readLicenses.
        try (InputStream is = new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))) {
            List<License> licenses = readLicenses(is, true, addToUserDirectory, "<unknown source>");
            for (License lic : licenses) {
                m_licenses.add(lic);
                checkLicense(lic, "");
            }
            if (!licenses.isEmpty()) {
                notifyListeners();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads a license or license key from the {@code is} and adds it to all licenses in the store.
     *
     * @param is input stream
     * @param addToUserDirectory add to the user storage
     *
     * @return true if at least one license was read from the stream
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     */
    public boolean addLicense(final InputStream is, final boolean addToUserDirectory)
        throws NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, SAXException,
        IOException, XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        // The stream is not closed here; the caller keeps ownership of it.
        List<License> licenses = readLicenses(is, true, addToUserDirectory, "<unknown source>");
        for (License lic : licenses) {
            m_licenses.add(lic);
            checkLicense(lic, "");
        }
        if (!licenses.isEmpty()) {
            notifyListeners();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Purge all expired licenses that have a grace period that will not cover the passed amount of days.
     *
     * @param days number of days the grace period must reach
     * @throws IOException
     * @throws XPathExpressionException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public void purgeExpiredUserLicenses(final int days) throws IOException,
        XPathExpressionException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        if (m_userDirectory == null) {
            return;
        }
        final LocalDate now = LocalDate.now();
        boolean licenseRemoved = false;
        try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(m_userDirectory, XML_FILE_FILTER)) {
            for (Path file : dirContents) {
                try (InputStream is = Files.newInputStream(file)) {
                    long smallestDiff = Long.MIN_VALUE;
                    // validate all licenses, "valid" means here: the grace period covers days
                    List<License> licenses = readLicenses(is, false, false, file.toAbsolutePath().toString());
                    for (License lic : licenses) {
                        long diff = ChronoUnit.DAYS.between(now, lic.getExpirationDay());
                        diff += lic.getGrace().getDays();
                        smallestDiff = Math.max(smallestDiff, diff);
                    }

                    // Despite its name, smallestDiff holds the largest remaining-days value, so
                    // the file goes only when its best license is at least days past its grace.
                    // For example, expiry 10 days ago with 3 grace days gives diff -7, and with
                    // days = 5 the test 7 >= 5 deletes the file. A file that yields no licenses
                    // keeps Long.MIN_VALUE, whose negation is still Long.MIN_VALUE, so such a file
                    // is never deleted here.
                    if (-smallestDiff >= days) {
                        // even the license with the most remaining time is past its grace period by at least days,
                        // so the file is deleted
                        Files.delete(file);
                        LOGGER.info("Removing expired license file '" + file.toAbsolutePath() + "'");
                        // True only when the set actually changed; listeners are notified once
                        // after the whole directory has been scanned.
                        licenseRemoved |= m_licenses.removeAll(licenses);
                    }


                } catch (SAXException ex) {
                    LOGGER.info("Removing broken license file '" + file.toAbsolutePath() + "'", ex);
                    Files.delete(file);
                } catch (IOException ex) {
                    LOGGER.error(
                        "I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException ignored) {
                }
            }
        }
        if (licenseRemoved) {
            notifyListeners();
        }
    }

    /**
     * Gets rid of all licenses for which no key can be generated for this host. I.e. when the host moves to another
     * domain.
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
                    // Starts true and is ANDed per license, so the file is deleted only when every
                    // license in it fails signature, host or instance check. A file that yields no
                    // licenses at all is therefore deleted too.
                    boolean invalid = true;
                    // Duplicates are not filtered here, so licenses already loaded are returned
                    // and removed from the store along with the file.
                    List<License> licenses = readLicenses(is, false, false, file.toAbsolutePath().toString());
                    for (License lic : licenses) {
                        invalid &= !lic.validate() || !lic.checkHost() || !lic.checkInstanceID();
                    }
                    if (invalid) {
                        // this license file contains only invalid licenses (invalid signature, host or instance id)
                        // it is removed from the list
                        Files.delete(file);
                        LOGGER.info("Removing invalid license file '" + file.toAbsolutePath() + "'");
                        licenseRemoved |= m_licenses.removeAll(licenses);
                    }


                } catch (SAXException ex) {
                    LOGGER.info("Removing broken license file '" + file.toAbsolutePath() + "'", ex);
                    Files.delete(file);
                } catch (IOException ex) {
                    LOGGER.error(
                        "I/O error while reading '" + file.toAbsolutePath() + "': " + ex.getMessage(), ex);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | ParserConfigurationException
                            | XPathExpressionException | InvalidKeyException | NoSuchPaddingException
                            | IllegalBlockSizeException | BadPaddingException ignored) {
                }
            }
        }
        if (licenseRemoved) {
            notifyListeners();
        }
    }


    private static long getLastModifiedTime(final Path file) {
        try {
            BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
            long creationTime = attr.creationTime().toMillis();
            long lastModifiedTime = attr.lastModifiedTime().toMillis();
            // A copied file may keep an old modification time but get a fresh creation time;
            // taking the later of the two still ranks it as new.
            return creationTime > lastModifiedTime ? creationTime : lastModifiedTime;
        } catch (IOException e) {
            LOGGER.error("I/O error while reading '" + file.toAbsolutePath() + "': " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Helper to check the validity of a license based on just the feature name
     * @param featureName name of the feature
     *
     * @return true if valid
     */
    public static boolean validLicense(final String featureName) {
        try {
            final LicenseFeatures lf = LicenseFeatures.valueOf(featureName);
            final License lic = LicenseStore.getDefaultStore().getLicense(lf);
            // Any failure yields false: an unknown feature name from valueOf, no default store, or
            // no license for the feature (null result).
            return lic.checkAll();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Persists the given input stream into the static license directory.
     * As a side effect the store state will be modified. Thereby, all licenses of the given input stream are added to
     * the store.
     *
     * @param proposedName The name that was originally associated with the uploaded file, or {@code null}.
     * @param is An input stream with XML content, must not be null
     * @return A list of licenses, never {@code null}.
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws XPathExpressionException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public List<License> storeLicenseFile(final String proposedName, final InputStream is) throws ParserConfigurationException,
            SAXException, IOException, NoSuchAlgorithmException, InvalidKeySpecException,
            XPathExpressionException, InvalidKeyException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        if (m_staticDirectory == null || !Files.isDirectory(m_staticDirectory)) {
            throw new IOException("Valid license directory was not detected.");
        }

        Path licenseFilePath =
                m_staticDirectory.resolve(proposedName != null ? FilenameUtils.getName(proposedName) : (UPLOADED_LICENSE_FILE_PREFIX
                        + UUID.randomUUID() + ".xml"));
        // Avoid collisions: as long as a file with the chosen name exists in the store,
        // insert a new uuid infix into the name.
        while (Files.exists(licenseFilePath)) {
            // A proposed name gets a random prefix, as in "<uuid>-lic.xml"; without one a fresh
            // generated name is tried.
            licenseFilePath =
                    m_staticDirectory.resolve(proposedName != null ? (UUID.randomUUID() + "-" + FilenameUtils
                        .getName(proposedName)) : (UPLOADED_LICENSE_FILE_PREFIX + UUID.randomUUID() + ".xml"));
        }

        // Without copy options this throws if the target appeared between the existence check and
        // the copy, rather than overwriting it.
        Files.copy(is, licenseFilePath);

        try (final InputStream licenseInput = Files.newInputStream(licenseFilePath)) {
            final List<License> licenses =
                    readLicenses(licenseInput, false, false, licenseFilePath.getFileName().toString());
            for (License lic : licenses) {
                // the license has been persisted to the disk already, if validation yields
                // an error, delete the persisted file again.
                final String checkMessage = validateLicenseToPersist(lic);
                if ((checkMessage != null)) {
                    // Handled by the catch below, which deletes the just-written file before
                    // rethrowing.
                    throw new IllegalArgumentException(checkMessage);
                }

                m_licenses.add(lic);
                checkLicense(lic, "");
            }
            return licenses;
        } catch (ParserConfigurationException | SAXException | IllegalArgumentException | IOException
                | NoSuchAlgorithmException | InvalidKeySpecException | XPathExpressionException | InvalidKeyException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
            LOGGER.info("Error while persisting license file: " + ex.getMessage(), ex);
            Files.delete(licenseFilePath);
            // The multi-catch parameter is effectively final, so the rethrow keeps the precise
            // checked types declared by the method.
            throw ex;
        }
    }

    /**
     * Checks the given license before it is persisted
     *
     * @param license to software license
     * @return the error message for the user or {@code null}.
     */
    private static String validateLicenseToPersist(final License license) {
        String message;
        try {
            // Only signature, expiry and host are required before persisting; user, instance id
            // and license version are not checked here.
            if (!license.validate()) {
                message = "License for " + license.getLicenseName() + " is invalid";
            } else if (!license.checkExpiry()) {
                message = license.getLicenseName() + " license has expired on "
                        + License.DATE_FORMATTER.format(license.getExpirationDay());
            } else if (!license.checkHost()) {
                message = license.getLicenseName() + " is not licensed for this host";
            } else {
                message = null;
            }
        } catch (Exception ex) {
            message = "Error while validating license for " + license.getLicenseName() + ": " + ex.getMessage();
            LOGGER.error(message, ex);
        }
        return message;
    }


    /**
     * Notify licence store listener.
     */
    private void notifyListeners() {

        // Called on the calling thread in registration order.
        for (LicenseStoreListener l : m_listeners) {
            l.licensesChanged(this);
        }

    }


    /**
     * Add a licence store listener.
     *
     * @param l listener
     */
    public void addListener(final LicenseStoreListener l) {
        m_listeners.add(l);

    }


    /**
     * Remove a licence store listener.
     *
     * @param l listener
     */
    public void removeListener(final LicenseStoreListener l) {
        m_listeners.remove(l);
    }


    @Override
    public int hashCode() {
        // Hash and equality depend only on the license set, not on the directories.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_licenses == null) ? 0 : m_licenses.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LicenseStore other = (LicenseStore)obj;
        return Objects.equals(m_licenses, other.m_licenses);
    }
}
