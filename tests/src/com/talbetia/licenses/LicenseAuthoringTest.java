/*
 * Covers authoring licences end to end: License.main printing its check lines, building licences
 * and reading them back through LicenseReader, master and derived licences, the builder's
 * refusals, and the reader's handling of a single root licence and an unknown product. Every
 * licence here is signed with the tests' own key from SampleLicenses. Each one therefore reads
 * back with its content intact but never validates, and the assertions rest on matching content,
 * hashes and signatures rather than on validity.
 */
package com.talbetia.licenses;

import static com.talbetia.licenses.SampleLicenses.signer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, and authoring and reading licences. */
class LicenseAuthoringTest {

    @Test
    void cliPrintsTheChecksOfEveryLicenceInTheFile(@TempDir final Path dir) throws Exception {
        // Both licences are reported INVALID because of the test signature. This one passes each
        // other check, while the next fails every check, one setting per failing line.
        final License current = SampleLicenses.forUser(LicenseTypes.TeamSpace, "current");
        final LocalDate expiry = LocalDate.now().minusDays(30);
        // Version 20990101 is unknown. Expiry 30 days ago with zero grace expires it, and the
        // other user, installation and a foreign IP fail the remaining lines.
        final License failing = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane").licenseVersion(20990101)
            .expirationDate(expiry).gracePeriod(Period.ofDays(0)).allowedUsers(List.of("someone-else"))
            .knimeId("another-installation")
            .allowedHostIdentifier(HostIPs.FACTORY.create(SampleLicenses.foreignIPv4())).build(signer());

        final List<String> lines = SampleLicenses.cli(SampleLicenses.write(dir, "two.xml", current, failing));

        // One header and five check lines per licence, in file order; the expiry line shows the
        // date formatted by License.DATE_FORMATTER.
        assertEquals(List.of(
            "License for KNIME TeamSpace is INVALID and ...",
            "... has not expired",
            "... is licensed for this host",
            "... is licensed for this user",
            "... is a known version",
            "... is licensed for this KNIME installation",
            "License for KNIME TeamSpace is INVALID and ...",
            "... has EXPIRED on " + License.DATE_FORMATTER.format(expiry),
            "... is NOT licensed for this host",
            "... is NOT licensed for this user",
            "... is NOT a known version",
            "... is NOT licensed for this KNIME installation"), lines);
    }

    @Test
    void builtLicencesReadBackWithTheSignedContentUnchanged() throws Exception {
        // Ampersands, quotes and angle brackets in names and comment check that writing escapes
        // them and reading restores the same signed content.
        final License plain = License.builder(LicenseTypes.TeamSpace, "ACME & Sons", "Jane \"J\" <Doe>")
            .allowedUsers(List.of("Alice", "bob"))
            .allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.3, 10.9.0.0/255.255.0.0"))
            .allowedHostIdentifier(HostMACs.FACTORY.create("AA-BB-CC-DD-EE-FF")).knimeId("inst-1")
            .comment("a, b & c").gracePeriod(Period.ofDays(3)).warningPeriod(Period.ofDays(9)).build(signer());
        // A server type with user, consumer, core and inactivity limits, fields the plain licence
        // leaves unset.
        final License server = License.builder(LicenseTypes.ServerLarge, "ACME", "Jane").maximumUsers(7)
            .maximumConsumers(30).maximumCores(16).userInactivityPeriod(Period.ofDays(45))
            .allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.3")).build(signer());

        for (final License built : List.of(plain, server)) {
            assertTrue(built.validateAgainstSchema());
            // Read back from its own XML; class, equality, hash string and signature must all
            // survive the round trip.
            final License read = LicenseReader.getInstance().read(built.getLicenseString());
            assertEquals(License.class, read.getClass());
            assertEquals(built, read);
            assertEquals(built.getHashString(), read.getHashString());
            assertArrayEquals(built.getSignature(), read.getSignature());
            assertFalse(read.validate(), "a licence signed with a test key must not validate");
        }
        // Allowed users are kept in lower case, so Alice comes back as alice.
        assertEquals(List.of("alice", "bob"), plain.getAllowedUsers());
    }

    @Test
    void masterAndDerivedAreWrittenButOnlyTheFixedKeyReadsThemBack() throws Exception {
        final MasterLicense master = MasterLicense.builder(LicenseTypes.TeamSpace, "ACME", "Jane", SampleLicenses.KEY)
            .allowedUsers(List.of("alice")).expirationPeriod(Period.ofDays(30)).maxLicensesPerUser(5)
            .build(signer());
        final DerivedLicense derived = DerivedLicense.builder(master).allowedUsers(List.of("alice"))
            .expirationDate(LocalDate.now().plusDays(90)).build();

        // The derived licence asked for 90 days but gets 30, because the master's 30-day
        // expiration period caps it.
        assertEquals(LocalDate.now().plusDays(30), derived.getExpirationDay(), "capped by the master's period");
        // The derived licence's XML embeds the master's whole licence string.
        assertTrue(derived.getLicenseString().contains(master.getLicenseString()));
        for (final License lic : List.<License> of(master, derived)) {
            assertTrue(lic.validateAgainstSchema());
            assertFalse(lic.validate());
            // the key pair was encrypted with the test key; it is decrypted with the fixed public key only
            assertThrows(BadPaddingException.class, () -> LicenseReader.getInstance().read(lic.getLicenseString()));
        }
    }

    @Test
    void builderRefusesLicencesItCannotBindOrIdentify() throws Exception {
        final LicenseBuilder unbound = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane");
        // With no binding and the default expiry the build is refused. The same builder passes
        // once only its expiry is changed.
        assertThrows(IllegalArgumentException.class, () -> unbound.build(signer()));
        // five days or less may stay unbound
        unbound.expirationDate(LocalDate.now().plusDays(5)).build(signer());

        // An Edge builder with no further settings is refused as well.
        assertThrows(IllegalArgumentException.class,
            () -> License.builder(LicenseTypes.Edge, "ACME", "Jane").build(signer()));

        final LicenseBuilder bound = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane")
            .allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.3"));
        // A second HostIPs identifier is refused when it is added, not later at build.
        assertThrows(IllegalArgumentException.class,
            () -> bound.allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.4")));

        // Users and knimeId are set on a ServerSmall builder only to show they are dropped.
        final License server = License.builder(LicenseTypes.ServerSmall, "ACME", "Jane")
            .allowedUsers(List.of("alice")).knimeId("inst-1")
            .allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.3")).build(signer());
        assertTrue(server.getAllowedUsers().isEmpty() && server.getKnimeId().isEmpty(),
            "a server licence holds neither users nor an installation");
    }

    @Test
    void readerRejectsUnknownTypesAndAcceptsASingleLicenceAsRoot() throws Exception {
        // The product name written for SGECluster is replaced below by an unknown one, which the
        // reader refuses.
        final License lic = SampleLicenses.forUser(LicenseTypes.SGECluster, "single");
        final String xml = lic.getLicenseString();
        // A stream holding one licence without the Licenses wrapper still reads as a list of just
        // that licence.
        assertEquals(List.of(lic), LicenseReader.getInstance()
            .read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        assertThrows(IllegalArgumentException.class, () -> LicenseReader.getInstance()
            .read(xml.replace("SGE Cluster Extension", "No Such Product")));
    }
}
