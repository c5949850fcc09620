package com.talbetia.licenses;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.knime.core.util.HostUtils;
import org.knime.core.util.User;
import org.knime.core.util.crypto.HexUtils;
import org.knime.core.util.crypto.KNIMEDecryptionStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ApplicationHandle;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The class holding a KNIME license.
 *
 * @see LicenseBuilder
 */
public class License {

    /** All known license versions, newest first. */
    public static final Collection<Integer> licenseVersions;
    static {
        List<Integer> versions = new ArrayList<>();
        licenseVersions = Collections.unmodifiableCollection(versions);
        versions.add(20160503);
        versions.add(20140620);
        versions.add(20110809);
        versions.add(20110628);
        versions.add(20110623);
    }

    /**
     * All host identifier factories with distinct name.
     */
    public static final List<HostIdentifierFactory<? extends HostIdentifier>> hostIdentifierFactories =
        Collections.unmodifiableList(Arrays.asList(HostIPs.FACTORY, HostMACs.FACTORY, HostAWSProductCodes.FACTORY,
                                                   HostAWSInstanceIDs.FACTORY));

    static final int CURRENT_LICENSE_VERSION = 20160503;

    private static final Logger LOGGER = Logger.getLogger(License.class);

    /**
     * Determines the MAC addresses of the current host.
     *
     * @return A list with the MAC addresses
     * @deprecated use {@link HostUtils#determineHostMACs()}
     */
    @Deprecated
    public static Set<String> determineHostMACs() {
        return HostUtils.determineHostMACs();
    }

    /**
     * Determines the IP addresses of the current host.
     *
     * @return A list with the IP addresses
     * @deprecated use {@link HostUtils#determineHostIPs()}
     */
    @Deprecated
    public static Set<InetAddress> determineHostIPs() {
        return HostUtils.determineHostIPs();
    }

    private static Boolean serverUsage;
    @SuppressWarnings("unchecked")
    private static synchronized boolean determineServerUsage() {
        if (serverUsage == null) {
            serverUsage = false;
            Bundle myself = FrameworkUtil.getBundle(License.class);
            if (null != myself) {
                BundleContext ctx = myself.getBundleContext();
                ServiceReference<ApplicationHandle> ser = ctx.getServiceReference(ApplicationHandle.class);
                if (null != ser) {
                    ApplicationHandle appHandle = ctx.getService(ser);
                    String instanceId = appHandle.getInstanceId();
                    boolean b = instanceId != null && instanceId.contains("KNIME_REMOTE_APPLICATION");
                    ctx.ungetService(ser);
                    serverUsage = b;
                }
            }
        }
        return serverUsage;
    }

    private static String knimeInstanceId;

    @SuppressWarnings("unchecked")
    private static synchronized String determineKNIMEInstanceID() {
        if (knimeInstanceId == null) {
            Bundle myself = FrameworkUtil.getBundle(License.class);
            if (null != myself) {
                BundleContext ctx = myself.getBundleContext();
                ServiceReference<InstanceIDProvider> ser = ctx.getServiceReference(InstanceIDProvider.class);
                if (null != ser) {
                    InstanceIDProvider provider = ctx.getService(ser);
                    String s = provider.getKNIMEInstanceID();
                    ctx.ungetService(ser);
                    knimeInstanceId = s;
                }
            }
        }
        return knimeInstanceId;
    }


    private final LicenseTypes m_type;

    private final String m_customer;

    private final String m_company;

    private final List<String> m_allowedUsers = new ArrayList<>();

    private final int m_maximumClientUsers;

    private final int m_maximumWebPortalUsers;

    private final int m_maximumWebserviceUsers;

    private final Period m_userInactivityPeriod;

    private final LocalDate m_expirationDate;

    private final LocalDate m_startDate;

    private final String m_comment;

    private final int m_licenseVersion;

    /**
     * map from the HostIdentifier subclass to the object.
     */
    private final Map<Class<? extends HostIdentifier>, HostIdentifier> m_hostIdentifiers = new HashMap<>();

    private final String m_knimeId;

    private byte[] m_signature;

    private final Period m_gracePeriod;

    private final Period m_warningPeriod;

    private final boolean m_serverUsageAllowed;

    /** Default period of usage allowed after expiration of license. */
    static final Period DEFAULT_GRACE_PERIOD = Period.ofDays(7);

    /** Default period before the expiration date to show a warning. */
    static final Period DEFAULT_WARNING_PERIOD = Period.ofDays(14);

    /** The string representation of the dates. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** The formatter for dates. */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);

    /**
     * Appends the license fields as XML elements to the given buffer.
     * @param buf
     *            The buffer to append the license fields to
     */
    protected void addLicenseFields(final StringBuilder buf) {
        buf.append("\t<Field name=\"name\" value=\"").append(StringEscapeUtils.escapeXml(m_type.toString()))
                .append("\" />\n");
        buf.append("\t<Field name=\"customer\" value=\"").append(StringEscapeUtils.escapeXml(m_customer))
                .append("\" />\n");
        buf.append("\t<Field name=\"company\" value=\"").append(StringEscapeUtils.escapeXml(m_company))
                .append("\" />\n");
        if (!m_allowedUsers.isEmpty()) {
            buf.append("\t<Field name=\"allowed users\" value=\"");
            for (String s : m_allowedUsers) {
                buf.append(StringEscapeUtils.escapeXml(s)).append(",");
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append("\" />\n");
        }

        if (m_licenseVersion < 20160215) {
            if (m_maximumClientUsers > 0) {
                buf.append("\t<Field name=\"number of users\" value=\"").append(m_maximumClientUsers)
                    .append("\" />\n");
            }
        } else {
            if (m_maximumClientUsers > 0) {
                buf.append("\t<Field name=\"maximum client users\" value=\"").append(m_maximumClientUsers)
                    .append("\" />\n");
            }
            if (m_maximumWebPortalUsers > 0) {
                buf.append("\t<Field name=\"maximum WebPortal users\" value=\"").append(m_maximumWebPortalUsers)
                    .append("\" />\n");
            }
            if (m_maximumWebserviceUsers > 0) {
                buf.append("\t<Field name=\"maximum webservice users\" value=\"").append(m_maximumWebserviceUsers)
                    .append("\" />\n");
            }
            if (!m_userInactivityPeriod.equals(DEFAULT_USER_INACTIVITY_PERIOD)) {
                buf.append("\t<Field name=\"user inactivity period\" value=\"").append(m_userInactivityPeriod)
                    .append("\" />\n");
            }
        }

        buf.append("\t<Field name=\"expiration date\" value=\"").append(DATE_FORMATTER.format(m_expirationDate))
                .append("\" />\n");
        buf.append("\t<Field name=\"start date\" value=\"").append(DATE_FORMATTER.format(m_startDate))
                .append("\" />\n");
        for (HostIdentifier hostId : m_hostIdentifiers.values()) {
            buf.append("\t<Field name=\"").append(hostId.getFactory().getName()).append("\" value=\"");
            buf.append(hostId.asString());
            buf.append("\" />\n");
        }

        if (!m_knimeId.isEmpty()) {
            buf.append("\t<Field name=\"knime id\" value=\"").append(m_knimeId).append("\" />\n");
        }
        buf.append("\t<Field name=\"grace period\" value=\"").append(m_gracePeriod.getDays()).append("\" />\n");
        buf.append("\t<Field name=\"warning period\" value=\"").append(m_warningPeriod.getDays()).append("\" />\n");

        if (!m_type.getFeatures().contains(LicenseFeatures.Server)) {
            buf.append("\t<Field name=\"server usage\" value=\"").append(m_serverUsageAllowed).append("\" />\n");
        }
        if (m_comment.length() > 0) {
            buf.append("\t<Field name=\"comment\" value=\"").append(StringEscapeUtils.escapeXml(m_comment))
                .append("\" />\n");
        }
    }

    /**
     * Creates a string representation of the license.
     *
     * @return {@link String} containing the xml representation of the license
     */
    public String getLicenseString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("<License version=\"").append(m_licenseVersion).append("\">\n");
        buf.append("\t<!-- Created on ").append(DATE_FORMATTER.format(LocalDate.now())).append(" by ")
                .append(System.getProperty("user.name")).append(" -->\n");
        addLicenseFields(buf);
        buf.append("\t<Signature value=\"").append(HexUtils.bytesToHex(m_signature)).append("\" />\n");
        buf.append("</License>\n");
        return buf.toString();
    }

    /**
     * Parses an XML representation of the license.
     *
     * @param licenseNode
     *            The license element
     * @throws NoSuchAlgorithmException
     *             Thrown if the requested cryptographic algorithm was not
     *             found Will probably never be thrown
     * @throws InvalidKeySpecException
     *             The hardcoded KNIME public key is corrupted. Will probably
     *             never be thrown
     * @throws XPathExpressionException
     *             if the predefined XPaths have some syntax error
     */
    protected License(final Element licenseNode) throws NoSuchAlgorithmException, InvalidKeySpecException,
            XPathExpressionException {
        assert validate(licenseNode) : "License does not conform to XML Schema";

        int licenseVersion = 20110623;
        final String version = licenseNode.getAttribute("version");
        if (!StringUtils.isEmpty(version)) {
            try {
                licenseVersion = Integer.parseInt(version);
            } catch (NumberFormatException ex) {
                LOGGER.error("Invalid license version: " + version);
                // continue
            }
        }
        m_licenseVersion = licenseVersion;

        final XPath xpath = XPathFactory.newInstance().newXPath();
        String s = xpath.evaluate("Field[@name = 'name']/@value", licenseNode);
        m_type = LicenseTypes.fromName(s);
        m_customer = xpath.evaluate("Field[@name = 'customer']/@value", licenseNode);
        m_company = xpath.evaluate("Field[@name = 'company']/@value", licenseNode);

        s = xpath.evaluate("Field[@name = 'allowed users']/@value", licenseNode);
        if (!StringUtils.isEmpty(s)) {
            Stream.of(s.split(",")).map(u -> u.toLowerCase(Locale.US)).forEach(u -> m_allowedUsers.add(u));
        }

        s = xpath.evaluate("Field[@name = 'number of users']/@value", licenseNode);
        if (!StringUtils.isEmpty(s)) {
            // Licenses with only a number of users allow ten times as many WebPortal and webservice users.
            m_maximumClientUsers = Integer.parseInt(s);
            m_maximumWebPortalUsers = 10 * m_maximumClientUsers;
            m_maximumWebserviceUsers = 10 * m_maximumClientUsers;
        } else {
            s = xpath.evaluate("Field[@name = 'maximum client users']/@value", licenseNode);
            m_maximumClientUsers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
            s = xpath.evaluate("Field[@name = 'maximum WebPortal users']/@value", licenseNode);
            m_maximumWebPortalUsers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
            s = xpath.evaluate("Field[@name = 'maximum webservice users']/@value", licenseNode);
            m_maximumWebserviceUsers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
        }
        s = xpath.evaluate("Field[@name = 'user inactivity period']/@value", licenseNode);
        m_userInactivityPeriod = StringUtils.isEmpty(s) ? DEFAULT_USER_INACTIVITY_PERIOD : Period.parse(s);

        s = xpath.evaluate("Field[@name = 'expiration date']/@value", licenseNode);
        m_expirationDate = LocalDate.parse(s, DATE_FORMATTER);



        for (HostIdentifierFactory<?> hostIdFac : hostIdentifierFactories) {
            s = xpath.evaluate("Field[@name = '" + hostIdFac.getName() + "']/@value", licenseNode);
            if (!StringUtils.isEmpty(s)) {
                HostIdentifier hostId = hostIdFac.create(s);
                m_hostIdentifiers.put(hostId.getClass(), hostId);
            }

        }
        m_knimeId = xpath.evaluate("Field[@name = 'knime id']/@value", licenseNode);

        s = xpath.evaluate("Field[@name = 'grace period']/@value", licenseNode);
        m_gracePeriod = StringUtils.isEmpty(s) ? DEFAULT_GRACE_PERIOD : Period.ofDays(Integer.parseInt(s));
        s = xpath.evaluate("Field[@name = 'warning period']/@value", licenseNode);
        m_warningPeriod = StringUtils.isEmpty(s) ? DEFAULT_WARNING_PERIOD : Period.ofDays(Integer.parseInt(s));
        if (m_licenseVersion <= 20140620) {
            s = xpath.evaluate("Field[@name = 'server usage']/@value", licenseNode);
            m_serverUsageAllowed = s.isEmpty() ? true : Boolean.parseBoolean(s);
        } else {
            m_serverUsageAllowed = Boolean.parseBoolean(xpath.evaluate("Field[@name = 'server usage']/@value",
                                                                       licenseNode));
        }

        s = xpath.evaluate("Field[@name = 'start date']/@value", licenseNode);
        m_startDate = StringUtils.isEmpty(s) ? LocalDate.now() : LocalDate.parse(s, DATE_FORMATTER);

        m_comment = xpath.evaluate("Field[@name = 'comment']/@value", licenseNode);

        m_signature = HexUtils.hexToBytes(xpath.evaluate("Signature/@value", licenseNode));
    }

    private static Schema licenseXsd;

    private static synchronized boolean validate(final Element license) {
        if (licenseXsd == null) {
            String schemaLang = "http://www.w3.org/2001/XMLSchema";
            SchemaFactory factory = SchemaFactory.newInstance(schemaLang);
            try {
                licenseXsd = factory.newSchema(new StreamSource(License.class.getResourceAsStream("license.xsd")));
            } catch (SAXException ex) {
                throw new RuntimeException("Error while loading XML Schema", ex);
            }
        }

        try {
            Validator validator = licenseXsd.newValidator();
            validator.validate(new DOMSource(license));
            return true;
        } catch (IOException ex) {
            LOGGER.error("Error while validating license node");
            LOGGER.debug("Error while validating license node", ex);
            return false;
        } catch (SAXException ex) {
            LOGGER.error("License does not conform to XML Schema: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Creates a new license with the data from the builder.
     *
     * @param builder
     *            the builder
     * @throws NoSuchAlgorithmException
     *             Thrown if the requested cryptographic algorithm was not found
     *             Will probably never be thrown
     * @throws InvalidKeyException
     *             The hardcoded KNIME public key is corrupted. Will probably
     *             never be thrown
     * @throws BadPaddingException
     *             if the hashed value is too big to be encrypted. Will probably
     *             never be thrown
     * @throws IllegalBlockSizeException
     *             if the hashed value is too big to be encrypted. Will probably
     *             never be thrown
     * @throws NoSuchPaddingException
     *             if the used padding scheme was not found. Will probably never
     *             be thrown
     */
    protected License(final AbstractLicenseBuilder<?> builder) throws NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, InvalidKeyException {

        m_licenseVersion = builder.m_licenseVersion;
        m_type = builder.m_type;
        m_customer = builder.m_customer;
        if (m_customer.isEmpty()) {
            throw new IllegalArgumentException("No customer name provided");
        }
        m_company = builder.m_company;
        if (m_company.isEmpty()) {
            throw new IllegalArgumentException("No company name provided");
        }
        m_maximumClientUsers = builder.m_maximumClientUsers;

        if (m_type.getFeatures().contains(LicenseFeatures.Server)) {
            m_knimeId = "";
            m_maximumWebPortalUsers = builder.m_maximumWebPortalUsers;
            m_maximumWebserviceUsers = builder.m_maximumWebserviceUsers;
            m_userInactivityPeriod = builder.m_userInactivityPeriod;
        } else {
            m_allowedUsers.addAll(builder.m_allowedUsers);
            m_knimeId = builder.m_knimeId;
            m_maximumWebPortalUsers = 0;
            m_maximumWebserviceUsers = 0;
            m_userInactivityPeriod = DEFAULT_USER_INACTIVITY_PERIOD;
        }

        m_expirationDate = builder.m_expirationDate;
        m_startDate = LocalDate.now();

        m_hostIdentifiers.putAll(builder.m_hostIdentifiers);

        LocalDate now = LocalDate.now();
        long dayDiff = ChronoUnit.DAYS.between(now, m_expirationDate);
        if (m_hostIdentifiers.isEmpty() && m_allowedUsers.isEmpty()
                && m_knimeId.isEmpty() && dayDiff > 5) {
            throw new IllegalArgumentException(
                    "Either a list of user or a list of hosts (e.g. represented by an IP "
                    + "or a MAC address) must be specified if license is valid longer than 5 days");
        }
        m_gracePeriod = builder.m_gracePeriod;
        m_warningPeriod = builder.m_warningPeriod;
        m_serverUsageAllowed = m_licenseVersion <= 20140620 ? true :
                            !m_type.getFeatures().contains(LicenseFeatures.Server) && builder.m_serverUsageAllowed;
        m_comment = builder.m_comment;
    }

    void sign(final RSAPrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance("rsa");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        m_signature = cipher.doFinal(hash());
    }

    /**
     * Gets a String with all information contained in this license compatible to
     * the given license version.
     *
     * @return A string for hashing
     */
    protected String getHashString() {
        if (m_licenseVersion == 20160503) {
            return (m_type + "+" + m_customer + "+" + m_company + "+" + m_allowedUsers // NOSONAR space around '+'
                + "+" + m_maximumClientUsers  + "+" + m_maximumWebPortalUsers + "+" + m_maximumWebserviceUsers  // NOSONAR
                + "+" + "+" + m_userInactivityPeriod + "+"
                                + DATE_FORMATTER.format(m_expirationDate) + "+" + DATE_FORMATTER.format(m_startDate)  // NOSONAR
                + "+" + m_comment + "+" + getHostIPs() + "+" + getHostMACs() + "+" // NOSONAR space around '+'
                + m_knimeId + "+" + m_gracePeriod + "+" + m_warningPeriod + "+" + m_serverUsageAllowed);  // NOSONAR
        } else if (m_licenseVersion == 20140620) {
            return m_type + "+" + m_customer + "+" + m_company + "+" + m_allowedUsers // NOSONAR space around '+'
                    + "+" + m_maximumClientUsers
                    + "+" + DATE_FORMATTER.format(m_expirationDate) + "+" + m_comment + "+" + getHostIPs() // NOSONAR
                    + "+" + getHostMACs() + "+" + m_knimeId + "+" + m_gracePeriod.getDays() // NOSONAR
                    + "+" + m_warningPeriod.getDays() + "+" + m_serverUsageAllowed;  // NOSONAR
        } else if (m_licenseVersion == 20140520) {
            return m_type + "+" + m_customer + "+" + m_company + "+" + m_allowedUsers // NOSONAR spaces around '+' 
                    + "+" + m_maximumClientUsers
                    + "+" + DATE_FORMATTER.format(m_expirationDate) + "+" + m_comment + "+" + getHostIPs() // NOSONAR spaces around '+'
                    + "+" + getHostMACs() + "+" + m_knimeId + "+" + m_gracePeriod.getDays() // NOSONAR spaces around '+' 
                    + "+" + m_warningPeriod.getDays();  // NOSONAR spaces around '+'
        } else if (m_licenseVersion == 20110809) {
            return m_type + "+" + m_customer + "+" + m_company + "+" + m_allowedUsers // NOSONAR spaces around '+'
                    + "+" + m_maximumClientUsers
                    + "+" + DATE_FORMATTER.format(m_expirationDate) + "+" + m_comment + "+" + getHostIPs() // NOSONAR spaces around '+'
                    + "+" + getHostMACs() + "+" + m_gracePeriod.getDays() + "+" + m_warningPeriod.getDays(); // NOSONAR spaces around '+'
        } else if (m_licenseVersion == 20110628) {
            return m_type + "+" + m_customer + "+" + m_company + "+" + m_maximumClientUsers // NOSONAR spaces around '+'
                    + "+" + DATE_FORMATTER.format(m_expirationDate) + "+" + m_comment + "+" + getHostIPs() // NOSONAR spaces around '+'
                    + "+" + getHostMACs() + "+" + m_gracePeriod.getDays() + "+" + m_warningPeriod.getDays(); // NOSONAR spaces around '+'
        } else if (m_licenseVersion == 20110623) {
            return m_type + "+" + m_customer + "+" + m_company + "+" + m_maximumClientUsers // NOSONAR spaces around '+'
                    + "+" + Date.from(m_expirationDate.atStartOfDay(ZoneId.systemDefault()).toInstant()) // NOSONAR spaces around '+'
                    + "+" + m_comment + "+" + getHostIPs()
                    + "+" + getHostMACs() + "+" + m_gracePeriod.getDays() + "+" + m_warningPeriod.getDays(); // NOSONAR spaces around '+'
        } else {
            throw new IllegalArgumentException("Unknown license version: " + m_licenseVersion);
        }
    }

    /**
     * Hashes this licenses.
     *
     * @return The hash value
     * @throws NoSuchAlgorithmException
     *             Thrown there is no SHA1 hash algorithm. Will probably never be
     *             thrown
     */
    private byte[] hash() throws NoSuchAlgorithmException {
        String s = getHashString();
        return MessageDigest.getInstance("SHA1").digest(s.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Gets the signature of this license.
     *
     * @return The signature
     */
    public byte[] getSignature() {
        return m_signature.clone();
    }

    /**
     * Gets the warning period of days before the license expires.
     *
     * @return The warning period
     * @deprecated use {@link #getWarnPeriod()}
     */
    @Deprecated
    public int getWarningPeriod() {
        return (int)m_warningPeriod.getDays();
    }

    /**
     * @return the warning period
     */
    public Period getWarnPeriod() {
        return m_warningPeriod;
    }

    /**
     * Gets the grace period of days before the license expires.
     *
     * @return The grace period
     * @deprecated use {@link #getGrace()}
     */
    @Deprecated
    public int getGracePeriod() {
        return (int)m_gracePeriod.getDays();
    }

    /**
     * @return the grace period
     */
    public Period getGrace() {
        return m_gracePeriod;
    }

    /**
     * Gets additional comments specified when this license was created.
     *
     * @return The comment
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * Gets the company information.
     *
     * @return The company name
     */
    public String getCompany() {
        return m_company;
    }

    /**
     * Gets the customer which purchased this license.
     *
     * @return The customer name
     */
    public String getCustomer() {
        return m_customer;
    }

    /**
     * Gets a list of users who are allowed to use this license.
     *
     * @return The list of user names
     */
    public List<String> getAllowedUsers() {
        return Collections.unmodifiableList(m_allowedUsers);
    }

    /**
     * Gets the date when this license expires.
     *
     * @return The expiration date
     *
     * @deprecated use {@link #getExpirationDay()}
     */
    @Deprecated
    public Date getExpirationDate() {
        return Date.from(m_expirationDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * @return the expiration day
     */
    public LocalDate getExpirationDay() {
        return m_expirationDate;
    }

    /**
     * Gets the date when this license is active from.
     *
     * @return the starting day
     */
    public LocalDate getStartDays() {
        return m_startDate;
    }

    /**
     * Gets the name of the kind of this license.
     *
     * @return The license name
     */
    public LicenseTypes getLicenseName() {
        return m_type;
    }

    /**
     * Gets the number of users allowed when using this license.
     *
     * @return The number of users allowed
     * @deprecated use {@link #getMaximumClientUsers()}
     */
    @Deprecated
    public int getNumberOfUsers() {
        return m_maximumClientUsers;
    }

    /**
     * Gets the maximum of client users allowed when using this license.
     *
     * @return The number of users allowed
     */
    public int getMaximumClientUsers() {
        return m_maximumClientUsers;
    }

    /**
     * Gets the maximum of WebPortal users allowed when using this license.
     *
     * @return The number of users allowed
     */
    public int getMaximumWebPortalUsers() {
        return m_maximumWebPortalUsers;
    }

    /**
     * Gets the maximum of webservice users allowed when using this license.
     *
     * @return The number of users allowed
     */
    public int getMaximumWebserviceUsers() {
        return m_maximumWebserviceUsers;
    }

    /**
     * Get the host identifier of the given class bound to this license.
     * @param <H> type of the host identifier
     *
     * @param hostIdClass class of the host identifier
     * @return host identifier, if present
     */
    @SuppressWarnings("unchecked")
    public <H extends HostIdentifier> Optional<H> getHostidentifier(final Class<H> hostIdClass) {
        return Optional.ofNullable((H)m_hostIdentifiers.get(hostIdClass));
    }

    /**
     * Get the IP addresses this license is bound to as string.
     * @return the IP addresses, empty if none
     * @deprecated use {@link #getHostidentifier(Class)}
     */
    @Deprecated
    public List<String> getHostIPs() {
        return getHostidentifier(HostIPs.class).map(i -> i.getHostIPs()).orElse(Collections.emptyList());
    }

    /**
     * Get the MAC addresses this license is bound to as string.
     * @return the MAC addresses, empty if none
     * @deprecated use {@link #getHostidentifier(Class)}
     */
    @Deprecated
    public List<String> getHostMACs() {
        return getHostidentifier(HostMACs.class).map(i -> i.getHostMACs()).orElse(Collections.emptyList());
    }

    /**
     * Get the KNIME instance id this license is bound to as string.
     * @return the instance id, empty if none
     */
    public String getKnimeId() {
        return m_knimeId;
    }


    /**
     * @return {@code true} if using KNIME Server APIs is allowed.
     */
    public boolean isServerUsageAllowed() {
        return m_serverUsageAllowed;
    }

    /**
     * @return the version this license was issued
     */
    public int getLicenseVersion() {
        return m_licenseVersion;
    }

    /**
     * Returns the maximum period of time a client user license rights for a user are kept while
     * the user is inactive.
     * @return the period a user gets preserved when the user is inactive
     */
    public Period getUserInactivityPeriod() {
        return m_userInactivityPeriod;
    }

    /**
     * Get the public signing key for this license.
     *
     * @return the public signing key to be used
     */
    protected RSAPublicKey getPublicKey() {
        return KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY;
    }

    /**
     * Checks if the signature of this license matches its content, using the public key. If
     * the signature is invalid, then the license is invalid. A
     * tampered signature is handled like a wrong signature.
     *
     * @return true if the license is valid
     * @throws NoSuchAlgorithmException
     *             The RSA algorithm or the hash algorithm is not provided by the
     *             java build in libs. Will probably never be thrown.
     * @throws InvalidKeyException
     *             One of the KNIME license keys is corrupted. Can maybe be
     *             thrown.
     * @throws IllegalBlockSizeException
     *             One of the keys is corrupted. Will probably never be thrown.
     * @throws BadPaddingException
     *             One of the keys is corrupted. Will probably never be thrown.
     * @throws NoSuchPaddingException
     *             if the used padding scheme was not found. Will probably never
     *             be thrown.
     */
    public boolean validate() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        if (m_signature == null) {
            throw new IllegalStateException("License has not been signed");
        }

        final Cipher cipher = Cipher.getInstance("rsa");
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
        byte[] signature = getSignature();
        try {
            byte[] decryptedHash = cipher.doFinal(signature);
            return Arrays.equals(hash(), decryptedHash);
        } catch (final BadPaddingException | IllegalBlockSizeException ex) {
            LOGGER.debug("Looks like someone messed with the signature: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks if the license host is the current host.
     *
     * @return {@code true} if one of the host's identifiers matches
     */
    public boolean checkHost() {
        //return true if we don't have a host defined
        if (m_hostIdentifiers.isEmpty()) {
            return true;
        }

        return m_hostIdentifiers.values().stream().anyMatch(i -> i.checkHost());
    }

    /**
     * Check if this license matches to the current KNIME instance.
     * @return {@code true} if the license has no instance id or if
     *         the instance id of the license matches to the current
     *         instance
     */
    public boolean checkInstanceID() {
        if (!m_knimeId.isEmpty() && determineKNIMEInstanceID() != null) {
            if (!determineKNIMEInstanceID().equals(m_knimeId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the license is valid for the current user.
     *
     * @return true if the license is valid for the current user
     */
    public boolean checkUser() {
        if (m_allowedUsers.isEmpty()) {
            return true;
        }
        try {
            String user = User.getUsername();
            if (user != null && m_allowedUsers.contains(user.toLowerCase(Locale.US))) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOGGER.error("Could not get current user's name", ex);
            return false;
        }
    }

    /**
     * Checks if the license is not valid when usage in server context. Server
     * context means that this method is executed from within the KNIME Server.
     *
     * @return true if the current license can be used in KNIME Server context
     */
    public boolean checkServerUsage() {
        if (runningInServerContext() && !m_serverUsageAllowed) {
            return false;
        }
        return true;
    }

    /**
     * Whether all checks work out.
     *
     * @return boolean if all works out
     */
    public boolean checkAll() {
        try {
            if (validate() && checkExpiry() && checkHost() && checkUser() && checkInstanceID() && checkServerUsage()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOGGER.error("Could not validate license", ex);
            return false;
        }
    }

    /**
     * Whether the expiration check is ok (with grace period).
     *
     * @return whether the expiration check is ok
     */
    public boolean checkExpiry() {
        if (ChronoUnit.DAYS.between(LocalDate.now(), m_expirationDate) + getGrace().getDays() >= 0
                && ChronoUnit.DAYS.between(m_startDate, LocalDate.now()) + 1 >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Gets a string representing this license object.
     *
     * @return A string representation of the license
     */
    @Override
    public String toString() {
        return m_type + " (valid until " + DATE_FORMATTER.format(m_expirationDate) + ")";
    }

    @Override
    public int hashCode() {
        return m_signature != null ? Arrays.hashCode(m_signature) : getHashString().hashCode();
   }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final License lic = (License)obj;
        if (!m_type.equals(lic.m_type)) {
            return false;
        }

        if (m_licenseVersion != lic.m_licenseVersion) {
            return false;
        }

        if (!m_comment.equals(lic.m_comment)) {
            return false;
        }

        if (!m_company.equals(lic.m_company)) {
            return false;
        }

        if (!m_customer.equals(lic.m_customer)) {
            return false;
        }

        if (!m_expirationDate.equals(lic.m_expirationDate)) {
            return false;
        }

        if (!m_gracePeriod.equals(lic.m_gracePeriod)) {
            return false;
        }

        if (!(m_maximumClientUsers == lic.m_maximumClientUsers)) {
            return false;
        }

        if (!(m_maximumWebPortalUsers == lic.m_maximumWebPortalUsers)) {
            return false;
        }

        if (!(m_maximumWebserviceUsers == lic.m_maximumWebserviceUsers)) {
            return false;
        }

        if (!m_userInactivityPeriod.equals(lic.m_userInactivityPeriod)) {
            return false;
        }

        if (!m_warningPeriod.equals(lic.m_warningPeriod)) {
            return false;
        }

        if (!m_hostIdentifiers.equals(lic.m_hostIdentifiers)) {
            return false;
        }

        if (!m_knimeId.equals(lic.m_knimeId)) {
            return false;
        }

        if (!m_allowedUsers.equals(lic.m_allowedUsers)) {
            return false;
        }

        return true;
    }

    static final Period DEFAULT_USER_INACTIVITY_PERIOD = Period.ofDays(20);

    /**
     * Creates a builder for a new license for the given name, company and
     * customer.
     *
     * @param licenseType The name or type of this license
     * @param company the company name for this license
     * @param customer the customer name for this license
     *
     * @return A newly created builder
     */
    public static LicenseBuilder builder(final LicenseTypes licenseType, final String company,
                                                final String customer) {
        return new LicenseBuilder(licenseType, company, customer);
    }

    /**
     * Check if current context is Server context.
     * @return true if running in server context
     */
    public static boolean runningInServerContext() {
        return determineServerUsage();
    }
}
