package com.talbetia.licenses;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.knime.core.util.HostUtils;
import org.knime.core.util.KNIMERuntimeContext;
import org.knime.core.util.User;
import org.knime.core.util.crypto.HexUtils;
import org.knime.core.util.crypto.KNIMEDecryptionStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Internal representation of a KNIME Analytics Platform license.
 *
 */
@SuppressWarnings("deprecation")
public class License {

    /** Contains all license versions that can be processed. */
    public static final Collection<Integer> licenseVersions;

    static {
        List<Integer> versions = new ArrayList<Integer>();
        licenseVersions = Collections.unmodifiableCollection(versions);

        versions.add(20201210);
        versions.add(20190612);
        versions.add(20180215);
        versions.add(20160503);
        versions.add(20140620);
        versions.add(20110809);
        versions.add(20110628);
        versions.add(20110623);
    }

    /**
     * Contains all known {@link HostIdentifierFactory}s.
     */
    public static final List<HostIdentifierFactory<? extends HostIdentifier>> hostIdentifierFactories;

    static {
        hostIdentifierFactories = Collections.unmodifiableList(Arrays.asList(
            HostIPs.FACTORY,
            HostMACs.FACTORY,
            HostAWSProductCodes.FACTORY,
            HostAWSInstanceIDs.FACTORY,
            HostAzureVmIds.FACTORY,
            HostAzureSku.FACTORY
        ));
    }

    static final int CURRENT_LICENSE_VERSION = 20201210;

    private static final Log LOGGER = LogFactory.getLog(License.class);

    /** @see HostUtils#determineHostMACs() */
    @Deprecated
    public static Set<String> determineHostMACs() {
        return HostUtils.determineHostMACs();
    }

    /** @see HostUtils#determineHostIPs() */
    @Deprecated
    public static Set<InetAddress> determineHostIPs() {
        return HostUtils.determineHostIPs();
    }

    private static String knimeInstanceId;

    private static synchronized String determineKNIMEInstanceID() {
        if (knimeInstanceId == null) {
            Bundle myself = FrameworkUtil.getBundle(License.class);
            if (myself != null) {
                BundleContext ctx = myself.getBundleContext();
                ServiceReference<InstanceIDProvider> ser = ctx.getServiceReference(InstanceIDProvider.class);
                if (ser != null) {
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
    private final List<String> m_allowedUsers;
    private final int m_maximumUsers;
    private final int m_maximumConsumers;
    private final int m_maximumCores;
    private final Period m_userInactivityPeriod;
    private final LocalDate m_expirationDate;
    private final LocalDate m_startDate;
    private final Map<Class<? extends HostIdentifier>, HostIdentifier> m_hostIdentifiers = new HashMap<>();
    private boolean m_hostCheckOk;
    private final String m_knimeId;
    private byte[] m_signature;
    private final Period m_gracePeriod;
    private final Period m_warningPeriod;
    private final String m_comment;
    private final int m_licenseVersion;
    /**
     * @deprecated only server users get a server license nowadays
     */
    @Deprecated
    private final boolean m_serverUsageAllowed;
    /** @deprecated no more webportal licenses */
    @Deprecated
    private final int m_maximumWebPortalUsers;

    /** The default length of user inactivity period in days if not set in license. */
    static final Period DEFAULT_USER_INACTIVITY_PERIOD = Period.ofDays(20);

    /** The default length of grace period in days if not set in license. */
    static final Period DEFAULT_GRACE_PERIOD = Period.ofDays(7);

    /** The default length of warning period in days if not set in license. */
    static final Period DEFAULT_WARNING_PERIOD = Period.ofDays(14);

    private static Schema licenseXsd;

    /** The date format of licenses. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** The date format used in licenses. */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);

    /**
     * Appends the license fields as XML to the buffer.
     * @param buf the buffer to write to
     */
    protected void addLicenseFields(final StringBuilder buf) {
        buf.append("\t<Field name=\"name\" value=\"")
            .append(StringEscapeUtils.escapeXml11(m_type.toString()))
            .append("\" />\n");
        buf.append("\t<Field name=\"customer\" value=\"")
            .append(StringEscapeUtils.escapeXml11(m_customer))
            .append("\" />\n");
        buf.append("\t<Field name=\"company\" value=\"")
            .append(StringEscapeUtils.escapeXml11(m_company))
            .append("\" />\n");
        if (!m_allowedUsers.isEmpty()) {
            buf
                .append("\t<Field name=\"allowed users\" value=\"");
            for (final String s: m_allowedUsers) {
                buf
                .append(StringEscapeUtils.escapeXml11(s))
                .append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append("\" />\n");
        }

        addUserConsumerFields(buf);

        buf.append("\t<Field name=\"expiration date\" value=\"")
            .append(DATE_FORMATTER.format(m_expirationDate))
            .append("\" />\n");
        buf.append("\t<Field name=\"start date\" value=\"")
            .append(DATE_FORMATTER.format(m_startDate))
            .append("\" />\n");
        addLicenseTieFields(buf);
        buf.append("\t<Field name=\"grace period\" value=\"")
            .append(m_gracePeriod.getDays())
            .append("\" />\n");
        buf.append("\t<Field name=\"warning period\" value=\"")
            .append(m_warningPeriod.getDays())
            .append("\" />\n");
        if (m_licenseVersion < 20180215 && !m_type.getFeatures().contains(LicenseFeatures.Server)) {
            buf.append("\t<Field name=\"server usage\" value=\"").append(m_serverUsageAllowed)
                .append("\" />\n");
        }
        if (m_comment.length() > 0) {
            buf.append("\t<Field name=\"comment\" value=\"")
                .append(StringEscapeUtils.escapeXml11(m_comment))
                .append("\" />\n");
        }
    }

    private void addLicenseTieFields(final StringBuilder buf) {
        for (final HostIdentifier hostId : m_hostIdentifiers.values()) {
            buf.append("\t<Field name=\"")
                .append(hostId.getFactory().getName())
                .append("\" value=\"")
                .append(hostId.asString())
                .append("\" />\n");
        }
        if (!m_knimeId.isEmpty()) {
            buf.append("\t<Field name=\"knime id\" value=\"")
                .append(m_knimeId)
                .append("\" />\n");
        }
    }

    private void addUserConsumerFields(final StringBuilder buf) {
        if (m_licenseVersion < 20160215) {
            if (m_maximumUsers > 0) {
                buf.append("\t<Field name=\"number of users\" value=\"")
                .append(m_maximumUsers)
                .append("\" />\n");
            }
        } else if (m_licenseVersion < 20180215) {
            if (m_maximumUsers > 0) {
                buf.append("\t<Field name=\"maximum client users\" value=\"")
                .append(m_maximumUsers)
                .append("\" />\n");
            }
            if (m_maximumWebPortalUsers > 0) {
                buf.append("\t<Field name=\"maximum WebPortal users\" value=\"")
                .append(m_maximumWebPortalUsers)
                .append("\" />\n");
            }
            if (m_maximumConsumers > 0) {
                buf.append("\t<Field name=\"maximum webservice users\" value=\"")
                .append(m_maximumConsumers)
                .append("\" />\n");
            }
            if (!m_userInactivityPeriod.equals(DEFAULT_USER_INACTIVITY_PERIOD)) {
                buf.append("\t<Field name=\"user inactivity period\" value=\"").append(m_userInactivityPeriod)
                    .append("\" />\n");
            }
        } else {
            if (m_maximumUsers > 0) {
                buf.append("\t<Field name=\"maximum users\" value=\"")
                    .append(m_maximumUsers)
                    .append("\" />\n");
            }
            if (m_maximumConsumers > 0) {
                buf.append("\t<Field name=\"maximum consumers\" value=\"")
                    .append(m_maximumConsumers)
                    .append("\" />\n");
            }
            if (!m_userInactivityPeriod.equals(DEFAULT_USER_INACTIVITY_PERIOD)) {
                buf.append("\t<Field name=\"user inactivity period\" value=\"").append(m_userInactivityPeriod)
                    .append("\" />\n");
            }
            if (m_maximumCores > 0) {
                buf.append("\t<Field name=\"maximum cores\" value=\"")
                    .append(m_maximumCores)
                    .append("\" />\n");
            }
        }
    }

    /**
     * Returns the license as XML as described by the license XSD.
     * @return string representing the license, not <code>null</code>
     */
    public String getLicenseString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("<License version=\"").append(m_licenseVersion).append("\">\n");
        buf.append("\t<!-- Created on ").append(DATE_FORMATTER.format(LocalDate.now()))
            .append(" by ").append(System.getProperty("user.name"))
            .append(" -->\n");
        addLicenseFields(buf);
        buf.append("\t<Signature value=\"").append(HexUtils.bytesToHex(m_signature))
            .append("\" />\n");
        buf.append("</License>\n");
        return buf.toString();
    }

    /**
     * Creates a new Licenses from a DOM XML Node.
     *
     * @param n the Node in the XML document representing the license data
     * @throws XPathExpressionException if specifics can't be found in the XML
     */
    protected License(final Element n) throws XPathExpressionException {
        int licenseVersion = 20110623; // we'll assume its an old version, if not set in XML
        final String version = n.getAttribute("version");
        if (!StringUtils.isEmpty(version)) {
            try {
                licenseVersion = Integer.parseInt(version);
            } catch (NumberFormatException ex) {
                LOGGER.error("Invalid license version: " + version);
            }
        }
        m_licenseVersion = licenseVersion;

        final XPath xpath = XPathFactory.newInstance().newXPath();
        String s = xpath.evaluate("Field[@name = 'name']/@value", n);
        m_type = LicenseTypes.fromName(s);
        m_customer = xpath.evaluate("Field[@name = 'customer']/@value", n);
        m_company = xpath.evaluate("Field[@name = 'company']/@value", n);
        int maximumUsers, maximumWebPortalUsers, maximumConsumers, maximumCores;

        s = xpath.evaluate("Field[@name = 'allowed users']/@value", n);
        if (!StringUtils.isEmpty(s)) {
            m_allowedUsers = Stream.of(s.split(",")).map(u -> u.toLowerCase(Locale.US)).collect(Collectors.toList());
        } else {
            m_allowedUsers = Collections.emptyList();
        }

        s = xpath.evaluate("Field[@name = 'number of users']/@value", n);
        if (!StringUtils.isEmpty(s)) {
            maximumUsers = Integer.parseInt(s);
            maximumWebPortalUsers = 10 * maximumUsers;
            maximumConsumers = 10 * maximumUsers;
        } else {
            s = xpath.evaluate("Field[@name = 'maximum client users']/@value", n);
            maximumUsers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);

            s = xpath.evaluate("Field[@name = 'maximum WebPortal users']/@value", n);
            maximumWebPortalUsers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);

            s = xpath.evaluate("Field[@name = 'maximum webservice users']/@value", n);
            maximumConsumers = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);

            s = xpath.evaluate("Field[@name = 'maximum users']/@value", n);
            maximumUsers = StringUtils.isEmpty(s) ? maximumUsers : Integer.parseInt(s);

            s = xpath.evaluate("Field[@name = 'maximum consumers']/@value", n);
            maximumConsumers = StringUtils.isEmpty(s) ? maximumConsumers : Integer.parseInt(s);
        }

        m_maximumUsers = maximumUsers;
        m_maximumWebPortalUsers = maximumWebPortalUsers;
        m_maximumConsumers = maximumConsumers;

        s = xpath.evaluate("Field[@name = 'user inactivity period']/@value", n);
        m_userInactivityPeriod = StringUtils.isEmpty(s) ? DEFAULT_USER_INACTIVITY_PERIOD : Period.parse(s);

        if (m_licenseVersion < 20180215 && m_type.getFeatures().contains(LicenseFeatures.DistributedExecutors)) {
            // older distributed executor licenses are treated as having practically unlimited cores
            maximumCores = 65536;
        } else {
            s = xpath.evaluate("Field[@name = 'maximum cores']/@value", n);
            maximumCores = StringUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
        }
        m_maximumCores = maximumCores;

        s = xpath.evaluate("Field[@name = 'expiration date']/@value", n);
        m_expirationDate = LocalDate.parse(s, DATE_FORMATTER);
        for (final HostIdentifierFactory<?> hostIdFac : hostIdentifierFactories) {
            s = xpath.evaluate("Field[@name = '" + hostIdFac.getName() + "']/@value", n);
            if (!StringUtils.isEmpty(s)) {
                final HostIdentifier hostId = hostIdFac.create(s);
                m_hostIdentifiers.put(hostId.getClass(), hostId);
            }
        }
        m_knimeId = xpath.evaluate("Field[@name = 'knime id']/@value", n);
        s = xpath.evaluate("Field[@name = 'grace period']/@value", n);
        m_gracePeriod = StringUtils.isEmpty(s) ? DEFAULT_GRACE_PERIOD : Period.ofDays(Integer.parseInt(s));
        s = xpath.evaluate("Field[@name = 'warning period']/@value", n);
        m_warningPeriod = StringUtils.isEmpty(s) ? DEFAULT_WARNING_PERIOD : Period.ofDays(Integer.parseInt(s));

        if (m_licenseVersion <= 20140620) {
            s = xpath.evaluate("Field[@name = 'server usage']/@value", n);
            m_serverUsageAllowed = s.isEmpty() || Boolean.parseBoolean(s);
        } else if (m_licenseVersion < 20180215) {
            s = xpath.evaluate("Field[@name = 'server usage']/@value", n);
            m_serverUsageAllowed = Boolean.parseBoolean(s);
        } else {
            m_serverUsageAllowed = false;
        }

        s = xpath.evaluate("Field[@name = 'start date']/@value", n);
        // if not set, assume start date today
        m_startDate = StringUtils.isEmpty(s) ? LocalDate.now() : LocalDate.parse(s, DATE_FORMATTER);
        m_comment = xpath.evaluate("Field[@name = 'comment']/@value", n);
        m_signature = HexUtils.hexToBytes(xpath.evaluate("Signature/@value", n));
    }

    synchronized boolean validateAgainstSchema() {
        if (licenseXsd == null) {
            String schemaLang = "http://www.w3.org/2001/XMLSchema";
            SchemaFactory factory = SchemaFactory.newInstance(schemaLang);
            try (InputStream xsdInput = License.class.getResourceAsStream("license.xsd")) {
                licenseXsd = factory.newSchema(new StreamSource(xsdInput));
            } catch (SAXException | IOException ex) {
                throw new RuntimeException("Error while loading XML Schema", ex);
            }
        }
        try {
            final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setNamespaceAware(true);
            // when available: take advantage of secure processing
            fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder parser = fac.newDocumentBuilder();
            Document doc = parser.parse(new InputSource(new StringReader(getLicenseString())));
            Element license = doc.getDocumentElement();
            Validator validator = licenseXsd.newValidator();
            validator.validate(new DOMSource(license));
        } catch (IOException ex) {
            // should never happen since in memory
            LOGGER.error("Error while validating license node", ex);
        } catch (SAXException ex) {
            LOGGER.error("License does not conform to XML Schema: " + ex.getMessage(), ex);
            return false;
        } catch (ParserConfigurationException ex) {
            // happens if the secure-processing feature cannot be set
            LOGGER.error("Could not create XML parser: " + ex.getMessage(), ex);
        }
        return true;
    }


    /**
     * Creates a new license from a builder.
     * @param b non-<code>null</code> builder
     */
    protected License(final AbstractLicenseBuilder<?> b) {
        m_licenseVersion = b.m_licenseVersion;
        m_type = b.m_type;
        m_customer = b.m_customer;
        if (m_customer.isEmpty()) {
            throw new IllegalArgumentException("No customer name provided");
        }
        m_company = b.m_company;
        if (m_company.isEmpty()) {
            throw new IllegalArgumentException("No company name provided");
        }
        boolean edgeSelected = m_type.getFeatures().contains(LicenseFeatures.Edge);

        m_maximumUsers = b.m_maximumUsers;
        if (m_type.getFeatures().contains(LicenseFeatures.Server)) {
            // A server license is not able to contain allowed users and a knime id.
            m_allowedUsers = Collections.emptyList();
            m_knimeId = "";
            m_maximumConsumers = b.m_maximumConsumers;
            m_userInactivityPeriod = b.m_userInactivityPeriod;
            m_maximumCores = b.m_maximumCores;
        } else if (!m_type.getFeatures().contains(LicenseFeatures.Executor) && !edgeSelected) {
            m_allowedUsers = new ArrayList<>(b.m_allowedUsers);
            m_knimeId = b.m_knimeId;
            m_maximumConsumers = 0;
            m_maximumCores = 0;
            m_userInactivityPeriod = DEFAULT_USER_INACTIVITY_PERIOD;
        } else {
            m_allowedUsers = Collections.emptyList();
            m_knimeId = "";
            m_maximumConsumers = 0;
            m_maximumCores = b.m_maximumCores;
            m_userInactivityPeriod = DEFAULT_USER_INACTIVITY_PERIOD;
        }
        m_maximumWebPortalUsers = 0;
        m_expirationDate = b.m_expirationDate;
        m_startDate = LocalDate.now();
        if(!edgeSelected) {
            m_hostIdentifiers.putAll(b.m_hostIdentifiers);
        }

        final LocalDate now = LocalDate.now();
        final long dayDiff = ChronoUnit.DAYS.between(now, m_expirationDate);
        if (m_hostIdentifiers.isEmpty() && m_allowedUsers.isEmpty() && m_knimeId.isEmpty() && (dayDiff > 5) && !edgeSelected) {
            throw new IllegalArgumentException("Either a list of user or a list of hosts (e.g. represented by an IP or "
                + "a MAC address) must be specified if license is valid longer than 5 days");
        }
        m_gracePeriod = b.m_gracePeriod;
        m_warningPeriod = b.m_warningPeriod;
        m_comment = b.m_comment;
        m_serverUsageAllowed = false;
        if (edgeSelected && m_comment.isEmpty()) {
            throw new IllegalArgumentException("The comment must not be empty for KNIME Edge as it is used as unique "
                    + "identifier of different licenses.");
        }
    }

    /**
     * Signs this license using the provided private key.
     *
     * @param privateKey private key to sign license with
     * @throws NoSuchAlgorithmException Exception encrypting license
     * @throws NoSuchPaddingException Exception encrypting license
     * @throws InvalidKeyException Exception encrypting license
     * @throws IllegalBlockSizeException Exception encrypting license
     * @throws BadPaddingException Exception encrypting license
     */
    public void sign(final RSAPrivateKey privateKey) throws
                NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, IllegalBlockSizeException,
                BadPaddingException {
        final Cipher cipher = Cipher.getInstance("rsa");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        m_signature = cipher.doFinal(hash());
    }

    /**
     * Returns the string that will be checksummed to sign/verify the license data.
     * @return the string
     */
    protected String getHashString() {
        if (m_licenseVersion == 20201210) {
            return new StringBuilder().append(m_type)
                    .append("+").append(m_customer)
                    .append("+").append(m_company)
                    .append("+").append(m_allowedUsers)
                    .append("+").append(m_maximumUsers)
                    .append("+").append(m_maximumConsumers)
                    .append("+").append("")
                    .append("+").append(m_userInactivityPeriod)
                    .append("+").append(m_maximumCores)
                    .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                    .append("+").append(DATE_FORMATTER.format(m_startDate))
                    .append("+").append(m_comment)
                    .append(getHostidentifier(HostIPs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostMACs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAWSInstanceIDs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAWSProductCodes.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAzureVmIds.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAzureSku.class).map(i -> "+" + i.asString()).orElse(""))
                    .append("+").append(m_knimeId)
                    .append("+").append(m_gracePeriod)
                    .append("+").append(m_warningPeriod)
                    .append("+").append(m_licenseVersion)
                    .toString();
        } else if (m_licenseVersion == 20190612) {
            return new StringBuilder().append(m_type)
                    .append("+").append(m_customer)
                    .append("+").append(m_company)
                    .append("+").append(m_allowedUsers)
                    .append("+").append(m_maximumUsers)
                    .append("+").append(m_maximumConsumers)
                    .append("+").append("")
                    .append("+").append(m_userInactivityPeriod)
                    .append("+").append(m_maximumCores)
                    .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                    .append("+").append(DATE_FORMATTER.format(m_startDate))
                    .append("+").append(m_comment)
                    .append(getHostidentifier(HostIPs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostMACs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAWSInstanceIDs.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAWSProductCodes.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAzureVmIds.class).map(i -> "+" + i.asString()).orElse(""))
                    .append(getHostidentifier(HostAzureSku.class).map(i -> "+" + i.asString()).orElse(""))
                    .append("+").append(m_knimeId)
                    .append("+").append(m_gracePeriod)
                    .append("+").append(m_warningPeriod)
                    .toString();
        } else if (m_licenseVersion == 20180215) {
            return new StringBuilder().append(m_type)
                .append("+").append(m_customer)
                .append("+").append(m_company)
                .append("+").append(m_allowedUsers)
                .append("+").append(m_maximumUsers)
                .append("+").append(m_maximumConsumers)
                .append("+").append("")
                .append("+").append(m_userInactivityPeriod)
                .append("+").append(m_maximumCores)
                .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                .append("+").append(DATE_FORMATTER.format(m_startDate))
                .append("+").append(m_comment)
                .append("+").append(getHostIPs())
                .append("+").append(getHostMACs())
                .append("+").append(m_knimeId)
                .append("+").append(m_gracePeriod)
                .append("+").append(m_warningPeriod)
                .toString();
        } else if (m_licenseVersion == 20160503) {
            return new StringBuilder().append(m_type)
                .append("+").append(m_customer)
                .append("+").append(m_company)
                .append("+").append(m_allowedUsers)
                .append("+").append(m_maximumUsers)
                .append("+").append(m_maximumWebPortalUsers)
                .append("+").append(m_maximumConsumers)
                .append("+").append("")
                .append("+").append(m_userInactivityPeriod)
                .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                .append("+").append(DATE_FORMATTER.format(m_startDate))
                .append("+").append(m_comment)
                .append("+").append(getHostIPs())
                .append("+").append(getHostMACs())
                .append("+").append(m_knimeId)
                .append("+").append(m_gracePeriod)
                .append("+").append(m_warningPeriod)
                .append("+").append(m_serverUsageAllowed)
                .toString();
        } else if (m_licenseVersion == 20140620) {
            return new StringBuilder().append(m_type)
                .append("+").append(m_customer)
                .append("+").append(m_company)
                .append("+").append(m_allowedUsers)
                .append("+").append(m_maximumUsers)
                .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                .append("+").append(m_comment)
                .append("+").append(getHostIPs())
                .append("+").append(getHostMACs())
                .append("+").append(m_knimeId)
                .append("+").append(m_gracePeriod.getDays())
                .append("+").append(m_warningPeriod.getDays())
                .append("+").append(m_serverUsageAllowed)
                .toString();
        } else if (m_licenseVersion == 20140520) {
            return new StringBuilder().append(m_type)
                .append("+").append(m_customer)
                .append("+").append(m_company)
                .append("+").append(m_allowedUsers)
                .append("+").append(m_maximumUsers)
                .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                .append("+").append(m_comment)
                .append("+").append(getHostIPs())
                .append("+").append(getHostMACs())
                .append("+").append(m_knimeId)
                .append("+").append(m_gracePeriod.getDays())
                .append("+").append(m_warningPeriod.getDays())
                .toString();
        } else if (m_licenseVersion == 20110809) {
            return new StringBuilder().append(m_type)
                    .append("+").append(m_customer)
                    .append("+").append(m_company)
                    .append("+").append(m_allowedUsers)
                    .append("+").append(m_maximumUsers)
                    .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                    .append("+").append(m_comment)
                    .append("+").append(getHostIPs())
                    .append("+").append(getHostMACs())
                    .append("+").append(m_gracePeriod.getDays())
                    .append("+").append(m_warningPeriod.getDays())
                    .toString();
        } else if (m_licenseVersion == 20110628) {
            return new StringBuilder().append(m_type)
                    .append("+").append(m_customer)
                    .append("+").append(m_company)
                    .append("+").append(m_maximumUsers)
                    .append("+").append(DATE_FORMATTER.format(m_expirationDate))
                    .append("+").append(m_comment)
                    .append("+").append(getHostIPs())
                    .append("+").append(getHostMACs())
                    .append("+").append(m_gracePeriod.getDays())
                    .append("+").append(m_warningPeriod.getDays())
                    .toString();
        } else if (m_licenseVersion == 20110623) {
            return new StringBuilder().append(m_type)
                    .append("+").append(m_customer)
                    .append("+").append(m_company)
                    .append("+").append(m_maximumUsers)
                    .append("+").append(Date.from(m_expirationDate.atStartOfDay(ZoneId.systemDefault()).toInstant()))
                    .append("+").append(m_comment)
                    .append("+").append(getHostIPs())
                    .append("+").append(getHostMACs())
                    .append("+").append(m_gracePeriod.getDays())
                    .append("+").append(m_warningPeriod.getDays())
                .toString();
        } else {
            return "Unknown license version: " + m_licenseVersion;
        }
    }

    /**
     * Creates a SHA-1 hash of the string representing the current state of the
     * license. All fields that are identifying a license need to be contained in
     * the hash!
     *
     * @return the hash
     * @throws NoSuchAlgorithmException Exception creating hash
     */
    private byte[] hash() throws NoSuchAlgorithmException {
        String s = getHashString();

        return MessageDigest.getInstance("SHA1").
                    digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return Signature for the license
     */
    public byte[] getSignature() {
        return m_signature.clone();
    }

    /**
     * @return Number of days after a license expires, warnings to the effect that
     * the license is invalid will be printed.
     * @deprecated use {@link #getWarnPeriod()} instead
     */
    @Deprecated
    @SuppressWarnings("javadoc")
    public int getWarningPeriod() {
        return m_warningPeriod.getDays();
    }

    /**
     * @return Number of days after a license expires, warnings to the effect that
     * the license is invalid will be printed.
     */
    public Period getWarnPeriod() {
        return m_warningPeriod;
    }

    /**
     * @return Number of days after a license expires before it will actually
     * refuse to work.
     * @deprecated use {@link #getGrace()} instead
     */
    @Deprecated
    public int getGracePeriod() {
        return m_gracePeriod.getDays();
    }

    /**
     * @return Number of days after a license expires before it will actually
     * refuse to work.
     */
    public Period getGrace() {
        return m_gracePeriod;
    }

    /**
     * @return Comment on license.
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * @return Customer company name
     */
    public String getCompany() {
        return m_company;
    }

    /**
     * @return Customer name
     */
    public String getCustomer() {
        return m_customer;
    }

    /**
     * @return the list of allowed users, or an empty list if the license has
     * no restriction on allowed users
     */
    public List<String> getAllowedUsers() {
        return Collections.unmodifiableList(m_allowedUsers);
    }

    /**
     * @return Expiration date of license.
     * @deprecated use {@link #getExpirationDay()} instead
     */
    @Deprecated
    public Date getExpirationDate() {
        return Date.from(m_expirationDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * @return Expiration date of license.
     */
    public LocalDate getExpirationDay() {
        return m_expirationDate;
    }

    /**
     * @return Start day of the license.
     */
    public LocalDate getStartDays() {
        return m_startDate;
    }

    /**
     * @return License name
     */
    public LicenseTypes getLicenseName() {
        return m_type;
    }

    /** @return Maximum user number allowed on license. */
    public int getMaximumUsers() {
        return m_maximumUsers;
    }

    /** @return Maximum consumer number allowed on license. */
    public int getMaximumConsumers() {
        return m_maximumConsumers;
    }

    /** @return Maximum cores allowed on license. */
    public int getMaximumCores() {
        // only subtract 4 for licenses older than version 20201210
        final int usedServerCores = m_licenseVersion < 20201210 ? 4 : 0;
        // if we for example provide 8 cores and a server is using them for itself,
        // we have to subtract those 4 (only for older licenses though, newer ones are fine)
        return Math.max(0, m_maximumCores - usedServerCores);
    }

    /**
     * @deprecated use {@link #getMaximumUsers()} instead
     */
    @Deprecated
    public int getNumberOfUsers() {
        return m_maximumUsers;
    }

    /**
     * @deprecated use {@link #getMaximumUsers()} instead
     */
    @Deprecated
    public int getMaximumClientUsers() {
        return m_maximumUsers;
    }

    /**
     * @return the larger of the maximum users and the maximum consumers
     * @deprecated use {@link #getMaximumUsers()} or {@link #getMaximumConsumers()} instead
     */
    @Deprecated
    public int getMaximumWebPortalUsers() {
        return Math.max(m_maximumUsers, m_maximumConsumers);
    }

    /**
     * @deprecated use {@link #getMaximumConsumers()} instead
     */
    @Deprecated
    public int getMaximumWebserviceUsers() {
        return m_maximumConsumers;
    }

    /** @return Host identifier of given class. */
    @SuppressWarnings("unchecked")
    public <H extends HostIdentifier> Optional<H> getHostidentifier(final Class<H> hostIdClass) {
        return Optional.ofNullable((H) m_hostIdentifiers.get(hostIdClass));
    }

    /**
     * @deprecated see {@link #getHostidentifier(Class)}
     */
    @Deprecated
    public List<String> getHostIPs() {
        return getHostidentifier(HostIPs.class).map(HostIPs::getHostIPs).orElse(Collections.emptyList());
    }

    /**
     * @deprecated see {@link #getHostidentifier(Class)}
     */
    @Deprecated
    public List<String> getHostMACs() {
        return getHostidentifier(HostMACs.class).map(HostMACs::getHostMACs).orElse(Collections.emptyList());
    }

    /** @return KNIME ID which ties license to a specific KNIME installation. */
    public String getKnimeId() {
        return m_knimeId;
    }

    /**
     * @deprecated only server users get a server license nowadays
     * @return Server usage allowed
     */
    @Deprecated
    public boolean isServerUsageAllowed() {
        return m_serverUsageAllowed;
    }

    /** @return the license version. */
    public int getLicenseVersion() {
        return m_licenseVersion;
    }

    /** @return the user inactivity period. */
    public Period getUserInactivityPeriod() {
        return m_userInactivityPeriod;
    }

    /**
     * @return Public key for checking license
     */
    protected RSAPublicKey getPublicKey() {
        return KNIMEDecryptionStream.DEFAULT_PUBLIC_KEY;
    }

    /**
     *
     * @return <code>true</code> iff the signature is valid and corresponds
     * the to license data.
     * @throws NoSuchAlgorithmException Exception validating signature
     * @throws NoSuchPaddingException Exception validating signature
     * @throws InvalidKeyException Exception validating signature
     * @throws IllegalBlockSizeException Exception validating signature
     * @throws BadPaddingException Exception validating signature
     */
    public boolean validate() throws NoSuchAlgorithmException,
        NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
        BadPaddingException {
        if (m_signature == null) {
            throw new IllegalStateException("License has not been signed");
        }
        final Cipher cipher = Cipher.getInstance("rsa");
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
        byte[] sig = getSignature();
        try {
            byte[] decryptedHash = cipher.doFinal(sig);
            return MessageDigest.isEqual(hash(), decryptedHash);
        } catch (BadPaddingException | IllegalBlockSizeException ex) {
            LOGGER.debug("Looks like someone messed with the signature: "
                    + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     *
     * @return <code>true</code> if the license names no host identifiers or if
     * one of them matches the current host.
     */
    public boolean checkHost() {
        if (!m_hostIdentifiers.isEmpty() && !m_hostCheckOk) {
            m_hostCheckOk = m_hostIdentifiers.values().stream().anyMatch(HostIdentifier::checkHost);
            return m_hostCheckOk;
        }
        return true;
    }

    /**
     *
     * @return <code>true</code> if the KNIME InstanceID
     * supplied in the license matches the installation's instance ID
     */
    public boolean checkInstanceID() {
        String knid = determineKNIMEInstanceID();
        if (!m_knimeId.isEmpty() && knid != null && !knid.equals(m_knimeId)) {
            return false;
        }
        return true;
    }

    /**
     *
     * @return true if no allowed user was set (this is a host-restricted license)
     * or if the current user is included in the list of allowed users.
     */
    public boolean checkUser() {
        if (!m_allowedUsers.isEmpty()) {
            try {
                String user = User.getUsername();
                if (user != null && m_allowedUsers.contains(user.toLowerCase(Locale.US))) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                LOGGER.error("Could not get current user's name", ex);
            }
            return false;
        }
        return true;
    }

    /**
    *
    * @return <code>true</code> if the user was licensed for server usage.
    * @deprecated use {@link #getLicenseName()}.getFeatures().contains(Server) instead
    */
    @Deprecated
   public boolean checkServerUsage() {
       return true;
   }

    /**
     *
     * @return <code>true</code> if the license version is a known version.
     */
    boolean checkLicenseVersion() {
        return licenseVersions.contains(m_licenseVersion);
    }

    /**
    *
    * @return <code>true</code> if the license is correctly signed, not expired
    * and valid for this host, user and installation.
    */
    public boolean checkAll() {
        try {
            if (validate() && checkExpiry() && checkHost() && checkUser() && checkInstanceID()) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.error("Could not validate license", ex);
        }
        return false;
    }

    /**
    *
    * @return <code>true</code> if the license is not expired (including the grace period)
    * and has already started.
    */
    public boolean checkExpiry() {
        if (ChronoUnit.DAYS.between(LocalDate.now(), m_expirationDate) + getGrace().getDays() >= 0
                && ChronoUnit.DAYS.between(m_startDate, LocalDate.now()) + 1 >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(m_type)
                .append(" (valid until ")
                .append(DATE_FORMATTER.format(m_expirationDate))
                .append(")")
                .toString();
    }

    @Override
    public int hashCode() {
        return m_signature != null ? Arrays.hashCode(m_signature) : getHashString().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final License lic = (License)obj;
        if ((m_type != lic.m_type)
            || (m_licenseVersion != lic.m_licenseVersion)
            || (m_maximumUsers != lic.m_maximumUsers)
            || (m_maximumConsumers != lic.m_maximumConsumers)
            || (m_maximumCores != lic.m_maximumCores)
            || !m_comment.equals(lic.m_comment)
            || !m_company.equals(lic.m_company)
            || !m_customer.equals(lic.m_customer)
            || !m_expirationDate.equals(lic.m_expirationDate)
            || !m_gracePeriod.equals(lic.m_gracePeriod)
            || !m_userInactivityPeriod.equals(lic.m_userInactivityPeriod)
            || !m_warningPeriod.equals(lic.m_warningPeriod)
            || !m_hostIdentifiers.equals(lic.m_hostIdentifiers)
            || !m_knimeId.equals(lic.m_knimeId)
            || !m_allowedUsers.equals(lic.m_allowedUsers)) {
            return false;
        }

        return true;
    }

    /**
     * Creates a new {@link LicenseBuilder}.
     *
     * @param licenseType the type (or "Name") of the license
     * @param company the company name
     * @param customer the customer name
     * @return the newly created builder
     */
    public static LicenseBuilder builder(final LicenseTypes licenseType, final String company, final String customer) {
        return new LicenseBuilder(licenseType, company, customer);
    }

    /**
     * Convenience method for identifying if running in server context
     * @return true if in server context
     *
     * @deprecated use {@link KNIMERuntimeContext} instead
     */
    @Deprecated
    public static boolean runningInServerContext() {
        return KNIMERuntimeContext.INSTANCE.runningInServerContext();
    }

    /**
     * Main routine. Reads the licenses file given as command line
     * argument and prints out validation checks.
     *
     * @param args given as command line arguments
     * @throws Exception if the given argument can't be read or if the assumptions
     *      on the found XML tags, fields, etc. aren't met
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            return;
        }
        try (final InputStream is = Files.newInputStream(Paths.get(args[0]))) {
            final List<License> licenses = LicenseReader.getInstance().read(is);

            for (final License license : licenses) {
                System.out.println("License for " + license.getLicenseName()
                    + " is " + (license.validate() ? "valid" : "INVALID") + " and ...");
                System.out.println("... has " + (license.checkExpiry() ? "not expired" : "EXPIRED on "
                     + DATE_FORMATTER.format(license.getExpirationDay())));
                System.out.println("... is " + (license.checkHost() ? "" : "NOT ") + "licensed for this host");
                System.out.println("... is " + (license.checkUser() ? "" : "NOT ") + "licensed for this user");
                System.out.println("... is " + (license.checkLicenseVersion() ? "" : "NOT ") + "a known version");
                System.out.println("... is " + (license.checkInstanceID() ? "" : "NOT ") + "licensed for this KNIME installation");
            }
        }
    }
}
