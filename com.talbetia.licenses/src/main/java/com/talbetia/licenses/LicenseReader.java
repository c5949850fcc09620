package com.talbetia.licenses;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads licenses from XML files.
 *
 */
public class LicenseReader {

    /**
     * The reader holds no state, so one eagerly created instance is shared.
     */
    private static final LicenseReader INSTANCE = new LicenseReader();

    private LicenseReader() {
    }

    /**
     * @return the singleton instance of the reader
     */
    public static LicenseReader getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the XML represented by the {@link Element} and converts it to a {@link License}. If licenseElement represents a {@link MasterLicense},
     * a {@link MasterLicense} instance is created.
     *
     * @param licenseElement the element representing a license
     * @return a {@link License}
     * @throws InvalidKeyException
     * @throws XPathExpressionException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public License read(final Element licenseElement) throws InvalidKeyException, XPathExpressionException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        // A new XPath is created per call because XPath objects are not thread-safe. This keeps
        // the shared singleton usable from several threads.
        final XPath xpath = XPathFactory.newInstance().newXPath();

        // The relative paths test direct children only. KeyPair is tested first, so an element
        // with both a KeyPair and a License child becomes a MasterLicense.
        if (xpath.evaluate("KeyPair", licenseElement, XPathConstants.NODE) != null) {
            return new MasterLicense(licenseElement);
        } else if (xpath.evaluate("License", licenseElement, XPathConstants.NODE) != null) {
            return new DerivedLicense(licenseElement);
        }
        // With neither child present, a plain License is built. The element's own name is not
        // checked here.
        return new License(licenseElement);
    }

    /**
     * Parses the licenseString and converts it to a {@link License}. If the licenseString represents a
     * {@link MasterLicense}, a {@link MasterLicense} instance is created.
     *
     * @param licenseString a string representing a license in XML format (UTF-8)
     * @return a {@link License}
     * @throws InvalidKeyException
     * @throws XPathExpressionException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public License read(final String licenseString) throws InvalidKeyException, XPathExpressionException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        // Secure processing limits parser resource use, such as entity expansion. These settings
        // match read(InputStream), so keep the two in step.
        fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        fac.setNamespaceAware(true);
        final DocumentBuilder parser = fac.newDocumentBuilder();

        final InputSource is = new InputSource(new StringReader(licenseString));
        is.setEncoding("UTF-8");

        final Element licenseElement = parser.parse(is).getDocumentElement();
        return read(licenseElement);
    }

    /**
     * Parses the content of the {@link InputStream} and converts it to a list of licenses. If the element representing
     * a {@link License} contains a KeyPair element a {@link MasterLicense} instance is created.
     *
     * @param inStream the input stream containing the XML-formatted licenses
     * @return a {@link List} of {@link License}
     * @throws InvalidKeyException
     * @throws XPathExpressionException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public List<License> read(final InputStream inStream) throws InvalidKeyException, XPathExpressionException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, SAXException, IOException, ParserConfigurationException {
        // Stays empty if the root has no element children.
        final List<License> licenses = new ArrayList<>();
        final DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        fac.setNamespaceAware(true);
        final DocumentBuilder parser = fac.newDocumentBuilder();

        final InputSource is = new InputSource(inStream);
        // The input bytes are decoded as UTF-8.
        is.setEncoding("UTF-8");
        final Document doc = parser.parse(is);

        final NodeList nl;
        // Two layouts are accepted: a Licenses root wrapping several licenses, or a single license
        // as the root. getNodeName includes any prefix, so a prefixed wrapper is not recognized.
        // Its own children then become the single document element.
        if ("Licenses".equals(doc.getDocumentElement().getNodeName())) {
            nl = doc.getDocumentElement().getChildNodes();
        } else {
            nl = doc.getChildNodes();
        }

        for (int i = 0; i < nl.getLength(); i++) {
            // Whitespace text, comments and processing instructions are skipped. For a
            // single-license document, only the root element passes this test.
            if (nl.item(i) instanceof Element) {
                // One unreadable license aborts the whole call, and no partial list is returned.
                licenses.add(read((Element)nl.item(i)));
            }
        }
        return licenses;
    }

}
