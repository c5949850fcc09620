/*
 * Tests the checks that licences rely on: checkExpiry with grace periods, start dates and a
 * master's expiry; checkUser against the user.name property; and the IP and MAC identifiers,
 * including how several identifiers combine on one licence. Host-dependent tests are skipped by
 * assumptions when this host has no IPv4 or MAC address, and the user test restores user.name in
 * finally.
 */
package com.talbetia.licenses;

import static com.talbetia.licenses.SampleLicenses.signer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.knime.core.util.HostUtils;

/** The expiry, user and host rules that every licence check rests on. */
class LicenseChecksTest {

    @Test
    void expiryCountsTheGracePeriodAndTheStartDate() throws Exception {
        // Expired 3 days ago: a 3-day grace ends today and passes, a 2-day grace ended yesterday
        // and fails, so the last grace day still counts.
        assertTrue(SampleLicenses.expired(3, 3, "").checkExpiry());
        assertFalse(SampleLicenses.expired(3, 2, "").checkExpiry());

        final License current = SampleLicenses.forUser(LicenseTypes.TeamSpace, "");
        assertTrue(current.checkExpiry());
        final String start = License.DATE_FORMATTER.format(LocalDate.now());
        final String later = License.DATE_FORMATTER.format(LocalDate.now().plusDays(2));
        // Editing the XML so that the start date lies two days ahead makes checkExpiry fail before
        // the licence has begun.
        assertFalse(LicenseReader.getInstance().read(current.getLicenseString()
            .replace("name=\"start date\" value=\"" + start, "name=\"start date\" value=\"" + later)).checkExpiry());
    }

    @Test
    void derivedLicenceExpiresWithItsMasterAndTakesTheShorterGrace() throws Exception {
        // The master expired 10 days ago.
        final MasterLicense master = MasterLicense.builder(LicenseTypes.TeamSpace, "ACME", "Jane", SampleLicenses.KEY)
            .expirationDate(LocalDate.now().minusDays(10)).build(signer());
        final DerivedLicense derived = DerivedLicense.builder(master).allowedUsers(List.of("alice"))
            .gracePeriod(Period.ofDays(20)).build();
        // The derived day lies ahead, yet checkExpiry fails, so the master's expiry decides. The
        // 20-day grace asked for gives way to DEFAULT_GRACE_PERIOD.
        assertTrue(derived.getExpirationDay().isAfter(LocalDate.now()));
        assertEquals(License.DEFAULT_GRACE_PERIOD, derived.getGrace());
        assertFalse(derived.checkExpiry());
    }

    @Test
    void userCheckIgnoresCaseAndRefusesOtherUsers() throws Exception {
        final String user = System.getProperty("user.name");
        // A mixed-case name is set for the check; finally puts the real one back for other tests.
        System.setProperty("user.name", "Jane.Doe");
        try {
            final LicenseBuilder b = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane");
            // Passes if any entry equals the user ignoring case: JANE.doe matches Jane.Doe.
            assertTrue(b.allowedUsers(List.of("someone-else", "JANE.doe")).build(signer()).checkUser());
            assertFalse(b.allowedUsers(List.of("someone-else")).build(signer()).checkUser());
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    void hostIPsMatchAnAddressOrASubnetOfThisHost() {
        final String ip = SampleLicenses.hostIPv4();
        assumeTrue(ip != null, "this host has no IPv4 address");
        final String net = ip.substring(0, ip.lastIndexOf('.') + 1);
        final String foreign = SampleLicenses.foreignIPv4();

        // A list passes if any entry matches this host.
        assertTrue(HostIPs.FACTORY.create(foreign + ", " + ip).checkHost());
        assertTrue(HostIPs.FACTORY.create(net + "0/255.255.255.0").checkHost());
        assertFalse(HostIPs.FACTORY.create(foreign).checkHost());
        // foreignIPv4 picks a /24 that holds none of this host's addresses, so even its subnet
        // fails.
        assertFalse(HostIPs.FACTORY.create(foreign + "/255.255.255.0").checkHost());
        assertThrows(IllegalArgumentException.class, () -> HostIPs.FACTORY.create("10.0.0.0/254.0.0.0"));
    }

    @Test
    void hostMACsMatchInEitherNotationAndAnyIdentifierBindsTheLicence() throws Exception {
        assumeTrue(!HostUtils.determineHostMACs().isEmpty(), "this host has no MAC address");
        final String mac = HostUtils.determineHostMACs().iterator().next();
        // The first of two candidate MACs that this host does not have.
        final String other = List.of("02:00:5e:10:20:30", "02:00:5e:10:20:31").stream()
            .filter(m -> !HostUtils.determineHostMACs().contains(m)).findFirst().orElseThrow();
        // Upper case with hyphens instead of the reported form still matches, so notation and case
        // do not matter.
        final HostMACs hostMac = HostMACs.FACTORY.create(mac.toUpperCase(Locale.US).replace(':', '-'));
        assertTrue(hostMac.checkHost());
        assertFalse(HostMACs.FACTORY.create(other).checkHost());
        // Only five octets: refused at creation.
        assertThrows(IllegalArgumentException.class, () -> HostMACs.FACTORY.create("00:11:22:33:44"));

        final HostIPs foreign = HostIPs.FACTORY.create(SampleLicenses.foreignIPv4());
        final LicenseBuilder b = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane");
        // With only the foreign IP the host check fails; once the matching MAC is also added it
        // passes, so one matching identifier is enough.
        assertFalse(b.allowedHostIdentifier(foreign).build(signer()).checkHost());
        assertTrue(b.allowedHostIdentifier(hostMac).build(signer()).checkHost());
    }
}
