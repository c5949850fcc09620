/*
 * Tests LicenseUtil against the shared default store: without a licence checkLicense throws a
 * LicenseException that carries none, and after an invalid TeamSpace licence is added it throws
 * with that licence attached. The node and dialog checks repeat the same message as
 * InvalidSettingsException and NotConfigurableException. Because the store is shared, the finally
 * block unregisters the util and removes the added licence.
 */
package com.talbetia.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;

/** The node API, through the default store that the DS component provides. */
class LicenseUtilTest {

    @Test
    void checkerReportsTheDefaultStoresStateAndFollowsItsChanges() throws Exception {
        final LicenseStore store = LicenseStore.getDefaultStore();
        assertNotNull(store, "no LicenseStoreProvider service");
        final License lic = SampleLicenses.forUser(LicenseTypes.TeamSpace, "node api");
        final LicenseUtil util = new LicenseUtil(LicenseFeatures.TeamSpace);
        try {
            final LicenseException none = assertThrows(LicenseException.class, util::checkLicense);
            assertEquals("No license for TeamSpace found", none.getMessage());
            assertTrue(none.getLicense().isEmpty());

            // The flag false writes no copy into the user dir; the next check already sees the
            // licence.
            assertTrue(store.addLicense(lic.getLicenseString(), false));
            final LicenseException invalid = assertThrows(LicenseException.class, util::checkLicense);
            assertEquals("License for KNIME TeamSpace is invalid", invalid.getMessage());
            assertEquals(lic, invalid.getLicense().orElseThrow());
            assertEquals(invalid.getMessage(),
                assertThrows(InvalidSettingsException.class, util::checkLicenseInNode).getMessage());
            assertEquals(invalid.getMessage(),
                assertThrows(NotConfigurableException.class, util::checkLicenseInDialog).getMessage());
            // Checking by type name gives false as well, since the only TeamSpace licence is
            // invalid.
            assertFalse(LicenseStore.validLicense("TeamSpace"));
        } finally {
            store.removeListener(util);
            // Removes only the licence this test added, through the store's own iterator, so other
            // licences in the shared store stay.
            for (final Iterator<License> it = store.iterator(); it.hasNext();) {
                if (it.next().equals(lic)) {
                    it.remove();
                }
            }
        }
    }
}
