/*
 * Tests LicenseStore over temporary directories: reading a static directory newest file first,
 * copying added licences into a user directory, finding and checking licences by feature or by
 * exact type, purging expired or invalid user files, and refusing to store an invalid file. Every
 * licence comes from SampleLicenses and is signed with the tests' own key, so each stored licence
 * is found but reported invalid. Tests that change the store register a listener that counts
 * calls, which shows how many notifications each change sends.
 */
package com.talbetia.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence store. */
class LicenseStoreTest {

    /**
     * Builds one <Licenses> document as UTF-8 bytes; with no arguments the document holds no
     * licence at all.
     */
    private static InputStream stream(final License... licenses) {
        return new ByteArrayInputStream(SampleLicenses.xml(licenses).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns bare file names so that results compare directly against sets of names;
     * try-with-resources closes the directory stream that Files.list keeps open.
     */
    private static Set<String> files(final Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void storeReadsTheNewestFileFirstSkipsBrokenOnesAndReloads(@TempDir final Path dir) throws Exception {
        final License older = SampleLicenses.forUser(LicenseTypes.TeamSpace, "older");
        final License newer = SampleLicenses.forUser(LicenseTypes.TeamSpace, "newer");
        final Instant now = Instant.now();
        // a.xml is dated two days back and b.XML one day ahead, so b's licences come first even
        // though b is written later; the upper-case extension is still read.
        Files.setLastModifiedTime(SampleLicenses.write(dir, "a.xml", older),
            FileTime.from(now.minus(2, ChronoUnit.DAYS)));
        // Replacing the product name leaves a licence that matches no type; it shares b.XML with
        // newer and is dropped without losing newer.
        final String unknownType = SampleLicenses.forUser(LicenseTypes.SGECluster, "")
            .getLicenseString().replace("SGE Cluster Extension", "No Such Product");
        final Path b = Files.writeString(dir.resolve("b.XML"), "<Licenses>" + unknownType
            + newer.getLicenseString() + "</Licenses>");
        Files.setLastModifiedTime(b, FileTime.from(now.plus(1, ChronoUnit.DAYS)));
        // Truncated XML and a .txt file holding an expired licence add nothing, as the two-element
        // list below shows.
        Files.writeString(dir.resolve("broken.xml"), "<License version=");
        Files.writeString(dir.resolve("notes.txt"), SampleLicenses.xml(SampleLicenses.expired(1, 0, "txt")));

        final LicenseStore store = new LicenseStore(dir, null);
        assertEquals(List.of(newer, older), store.stream().collect(Collectors.toList()));
        // getLicense by type returns the match from the newest file, so the comment is "newer".
        assertEquals("newer", store.getLicense(LicenseTypes.TeamSpace).getComment());

        final AtomicInteger calls = new AtomicInteger();
        store.addListener(s -> calls.incrementAndGet());
        final License added = SampleLicenses.forUser(LicenseTypes.SGECluster, "added");
        SampleLicenses.write(dir, "c.xml", added);
        // The reload picks up c.xml: size 3 is newer, older and added, and the listener fires once
        // for the whole reload.
        store.reloadStaticLicenses();
        assertEquals(3, store.size());
        assertEquals(added, store.getLicense(LicenseFeatures.ClusterExecution));
        assertEquals(1, calls.get());
    }

    @Test
    void addingCopiesNewLicencesToTheUserDirAndNotifiesOncePerChange(@TempDir final Path dir,
        @TempDir final Path userDir) throws Exception {
        final LicenseStore store = new LicenseStore(null, userDir);
        final AtomicInteger calls = new AtomicInteger();
        store.addListener(s -> calls.incrementAndGet());
        final License first = SampleLicenses.forUser(LicenseTypes.TeamSpace, "first");
        final License second = SampleLicenses.forUser(LicenseTypes.SGECluster, "second");

        // With the flag true one copy is written, named after the type and ending in .xml, and the
        // listener fires once.
        assertTrue(store.addLicense(SampleLicenses.write(dir, "in.xml", first), true));
        final Set<String> copies = files(userDir);
        assertEquals(1, copies.size());
        final String copy = copies.iterator().next();
        assertTrue(copy.startsWith("TeamSpace") && copy.endsWith(".xml"), copy);
        assertEquals(first, LicenseReader.getInstance().read(Files.readString(userDir.resolve(copy))));
        assertEquals(1, calls.get());

        // The same licence again is not added: false, no new copy and no notification.
        assertFalse(store.addLicense(first.getLicenseString(), true), "already known");
        // With the flag false nothing is copied, so the user dir still holds only the first copy,
        // while the count of calls rises to 2.
        assertTrue(store.addLicense(stream(second), false));
        assertEquals(Set.of(copy), files(userDir));
        assertEquals(2, calls.get());
        assertEquals(2, store.size());
    }

    @Test
    void getAndCheckFindLicencesByFeatureOrExactTypeAndSayWhatIsWrong() throws Exception {
        final LicenseStore store = new LicenseStore();
        // With an empty store a feature lookup names the feature and a type lookup names the
        // product's full name.
        assertEquals("No license for TeamSpace found", store.checkLicense(LicenseFeatures.TeamSpace));
        assertEquals("No license for KNIME TeamSpace found", store.checkLicense(LicenseTypes.TeamSpace));

        final License teamSpace = SampleLicenses.forUser(LicenseTypes.TeamSpace, "");
        // The licence version set here makes the check report an unknown/future version instead of
        // the invalid signature.
        final License future = License.builder(LicenseTypes.Executor, "ACME", "Jane").licenseVersion(20990101)
            .allowedHostIdentifier(HostIPs.FACTORY.create("10.1.2.3")).build(SampleLicenses.signer());
        store.addLicense(stream(teamSpace, future), false);

        // TeamSpace includes the features of Personal Productivity, but not the type
        assertEquals(teamSpace, store.getLicense(LicenseFeatures.DisableTipsAndTricks));
        assertNull(store.getLicense(LicenseTypes.PersonalProductivity));
        assertEquals("License for KNIME TeamSpace is invalid", store.checkLicense(LicenseFeatures.DisableTipsAndTricks));
        assertEquals("No license for KNIME Personal Productivity found",
            store.checkLicense(LicenseTypes.PersonalProductivity));
        assertEquals("License for Distributed Executor was generated with an unknown/future version",
            store.checkLicense(LicenseTypes.Executor));
    }

    @Test
    void purgeExpiredDeletesFilesWhoseBestLicenceIsPastGraceByTheGivenDays(@TempDir final Path userDir)
        throws Exception {
        // Purging with 30 days: old ended 40 days ago with 5 grace days, 35 past grace, and goes;
        // recent ended 30 ago with 5, only 25 past, and stays.
        SampleLicenses.write(userDir, "old.xml", SampleLicenses.expired(40, 5, "old"));
        SampleLicenses.write(userDir, "recent.xml", SampleLicenses.expired(30, 5, "recent"));
        // mixed.xml stays because its current licence is the file's best, although the other ended
        // 50 days ago without grace.
        SampleLicenses.write(userDir, "mixed.xml", SampleLicenses.expired(50, 0, "mixed-old"),
            SampleLicenses.forUser(LicenseTypes.TeamSpace, "mixed-current"));
        Files.writeString(userDir.resolve("broken.xml"), "<Licenses><License>");
        final LicenseStore store = new LicenseStore(null, userDir);
        final AtomicInteger calls = new AtomicInteger();
        store.addListener(s -> calls.incrementAndGet());
        assertEquals(4, store.size());

        // Removes old.xml and the broken file, drops one licence from 4 to 3, and notifies once.
        store.purgeExpiredUserLicenses(30);
        assertEquals(Set.of("recent.xml", "mixed.xml"), files(userDir));
        assertEquals(3, store.size());
        assertEquals(1, calls.get());
    }

    @Test
    void purgeInvalidDeletesFilesWithoutAValidLicence(@TempDir final Path userDir) throws Exception {
        SampleLicenses.write(userDir, "mine.xml", SampleLicenses.forUser(LicenseTypes.TeamSpace, ""));
        Files.writeString(userDir.resolve("notes.txt"), "kept");
        final LicenseStore store = new LicenseStore(null, userDir);
        final AtomicInteger calls = new AtomicInteger();
        store.addListener(s -> calls.incrementAndGet());

        // mine.xml holds only an invalid licence and is deleted; notes.txt is not licence XML and
        // is left in place.
        store.purgeInvalidUserLicenses();
        assertEquals(Set.of("notes.txt"), files(userDir));
        assertEquals(0, store.size());
        assertEquals(1, calls.get());
    }

    @Test
    void storeLicenseFileRefusesAnInvalidLicenceAndDeletesOnlyItsOwnCopy(@TempDir final Path dir) throws Exception {
        // A document with no licence fails with IOException before any directory is involved.
        assertThrows(IOException.class, () -> new LicenseStore().storeLicenseFile("x.xml", stream()));

        Files.writeString(dir.resolve("lic.xml"), "existing");
        final LicenseStore store = new LicenseStore(dir, null);
        // The name carries a parent path but ends in lic.xml like the existing file; the invalid
        // licence is refused with the check message, the existing file keeps its text, and the
        // store stays empty.
        final IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> store
            .storeLicenseFile("../elsewhere/lic.xml", stream(SampleLicenses.forUser(LicenseTypes.TeamSpace, ""))));
        assertEquals("License for KNIME TeamSpace is invalid", ex.getMessage());
        assertEquals(Set.of("lic.xml"), files(dir));
        assertEquals("existing", Files.readString(dir.resolve("lic.xml")));
        assertEquals(0, store.size());
    }
}
