package com.talbetia.licenses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.knime.core.util.HostUtils;

/**
 * Test helper: licences signed with a key made here. The licence check reads signatures with the fixed public
 * key only, so none of these licences passes validate().
 */
public final class SampleLicenses {

    static final KeyPair KEY;

    static {
        try {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KEY = gen.generateKeyPair();
        } catch (GeneralSecurityException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private SampleLicenses() {
    }

    /** @return the private half of the tests' key: licences signed with it are invalid */
    public static RSAPrivateKey signer() {
        return (RSAPrivateKey)KEY.getPrivate();
    }

    /** A licence bound to the current user, valid for a year. */
    static License forUser(final LicenseTypes type, final String comment) throws GeneralSecurityException {
        return License.builder(type, "ACME", "Jane").allowedUsers(List.of(System.getProperty("user.name")))
            .comment(comment).build(signer());
    }

    /** An unbound licence that expired {@code daysAgo} days ago. */
    static License expired(final int daysAgo, final int graceDays, final String comment)
        throws GeneralSecurityException {
        return License.builder(LicenseTypes.TeamSpace, "ACME", "Jane")
            .expirationDate(LocalDate.now().minusDays(daysAgo)).gracePeriod(Period.ofDays(graceDays))
            .comment(comment).build(signer());
    }

    static String xml(final License... licenses) {
        return Arrays.stream(licenses).map(License::getLicenseString)
            .collect(Collectors.joining("", "<Licenses>\n", "</Licenses>\n"));
    }

    static Path write(final Path dir, final String name, final License... licenses) throws Exception {
        return Files.write(dir.resolve(name), xml(licenses).getBytes(StandardCharsets.UTF_8));
    }

    /** @return the first IPv4 address of this host's interfaces, or null */
    static String hostIPv4() {
        return HostUtils.determineHostIPs().stream().filter(a -> a instanceof Inet4Address)
            .map(InetAddress::getHostAddress).findFirst().orElse(null);
    }

    /** @return an address in a /24 network that holds none of this host's addresses */
    static String foreignIPv4() {
        final Set<String> nets = HostUtils.determineHostIPs().stream().map(InetAddress::getHostAddress)
            .map(a -> a.substring(0, a.lastIndexOf('.') + 1)).collect(Collectors.toSet());
        return List.of("198.51.100.", "203.0.113.", "192.0.2.", "10.254.253.").stream()
            .filter(n -> !nets.contains(n)).findFirst().orElseThrow() + "77";
    }

    /** Runs the command line on the file and returns the printed lines. */
    static List<String> cli(final Path file) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            License.main(new String[]{file.toString()});
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList());
    }
}
