/*
 * Runs the store tab's check against a PaidStore served locally. Its address reaches the client
 * through a system property set before the Licenses view's store panel is fetched. Each test fills
 * the login and password fields, clicks the button and asserts the captured dialog. The
 * paid-licence test also counts licence files in the user directory and entries in the default
 * LicenseStore. Setup records the existing user files, and teardown clears the property, stops the
 * store and removes the licences added.
 */
package com.talbetia.licenses.internal.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseTypes;
import com.talbetia.licenses.internal.UiSupport;
import com.talbetia.licenses.internal.UiSupport.Shown;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javax.json.Json;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StoreStandIn;

/** Check for new licenses in the view's store tab against a local store. */
class StoreTabTest {

    /** A store whose answer a test sets, e.g. licences the user has paid for. */
    private static final class PaidStore extends StoreStandIn {
        /**
         * JSON text returned for licence requests; volatile so a value the test thread sets is
         * seen by the thread answering the request. The default empty array means nothing is paid
         * for.
         */
        private volatile String m_answer = "[]";

        @Override
        protected String licensesFor(final String login) {
            // The same answer is returned whatever the login.
            return m_answer;
        }
    }

    private final PaidStore m_store = new PaidStore();

    private Set<Path> m_before;

    private KNIMEStorePanel m_panel;

    @BeforeEach
    void setUp() throws Exception {
        m_before = UiSupport.userFiles();
        m_store.start(0);
        // Set after start so the address includes the bound port, and before the panel is fetched.
        System.setProperty("com.talbetia.store.server", m_store.getAddress() + "/rest");
        m_panel = storePanel();
    }

    @AfterEach
    void tearDown() throws Exception {
        UiSupport.settle();
        System.clearProperty("com.talbetia.store.server");
        m_store.stop();
        UiSupport.removeTestLicences(m_before);
    }

    @Test
    void checkWithALoginFindsNoNewLicenses() {
        // With the empty default answer the check succeeds with an information dialog and finds
        // nothing.
        assertEquals(new Shown("KNIME Store", "No new licenses found.", SWT.ICON_INFORMATION), check("alice", "pw"));
    }

    @Test
    void checkWithoutLoginReportsTheFailedAuthentication() {
        // Empty login and password produce an authentication failure line under an error icon.
        final Shown shown = check("", "");
        assertEquals(SWT.ICON_ERROR, shown.icon());
        assertTrue(shown.message().contains(" \u25cf Authentication failed, wrong username or password."),
            shown.message());
    }

    @Test
    void paidLicencesAreAddedOnceAndCountedAndOthersReported() throws Exception {
        final String licence = UiSupport.licence(LicenseTypes.TeamSpace, "paid-customer", LocalDate.now().plusYears(1));
        // Json.createValue turns the licence text into a quoted, escaped JSON string. The first
        // answer has one TeamSpace licence with data and a Used entry issued 3 times without data.
        m_store.m_answer = "[{\"licenseType\":\"TeamSpace\",\"licenseData\":" + Json.createValue(licence)
            + ",\"issues\":1},{\"licenseType\":\"Used\",\"issues\":3}]";
        final String usedUp = " \u25cf License for 'Used' has already been issued 3 times for different computers"
            + " and/or installations.";

        final Shown first = check("alice", "pw");
        assertEquals(SWT.ICON_WARNING, first.icon());
        // One licence added and one used-up entry give a warning icon, a count of 1 and a line for
        // Used.
        assertTrue(first.message().startsWith("1 new license found and added."), first.message());
        assertTrue(first.message().contains(usedUp), first.message());
        assertEquals(1, UiSupport.userFilesWith("paid-customer").size());
        // Exactly one stored licence has the paid customer, so the new licence is also in the
        // default store.
        assertEquals(1, LicenseStore.getDefaultStore().stream().map(License::getCustomer)
            .filter("paid-customer"::equals).count());

        final String other = UiSupport.licence(LicenseTypes.TeamSpace, "other-customer", LocalDate.now().plusYears(1));
        // The second answer repeats the paid licence, adds a new one for another customer and one
        // whose data is cut short.
        m_store.m_answer = "[{\"licenseType\":\"Broken\",\"licenseData\":\"<License\",\"issues\":1},"
            + "{\"licenseType\":\"TeamSpace\",\"licenseData\":" + Json.createValue(licence) + ",\"issues\":2},"
            + "{\"licenseType\":\"TeamSpace\",\"licenseData\":" + Json.createValue(other) + ",\"issues\":1}]";
        final Shown again = check("alice", "pw");
        assertEquals(SWT.ICON_ERROR, again.icon());
        // Only the other customer's licence is new, so the count is again 1; the Broken entry
        // turns the icon to error.
        assertTrue(again.message().startsWith("1 new license found and added."), again.message());
        assertTrue(again.message().contains(" \u25cf Error while adding new licenses for 'Broken': "), again.message());
        // The repeated licence still has one file, so a licence already stored is not written
        // twice.
        assertEquals(1, UiSupport.userFilesWith("paid-customer").size());
        assertEquals(1, UiSupport.userFilesWith("other-customer").size());
    }

    @Test
    void unreachableStoreIsReported() {
        // Stopping the store before the check makes the request fail, which is reported as not
        // reachable.
        m_store.stop();
        final Shown shown = check("alice", "pw");
        assertEquals(SWT.ICON_ERROR, shown.icon());
        assertTrue(shown.message().contains(" \u25cf KNIME Store is not reachable: "), shown.message());
    }

    /** Types login and password into the tab and presses its button. */
    private Shown check(final String login, final String password) {
        // The first Text is the login field and the second the password field.
        final List<Text> fields = UiSupport.find(m_panel, Text.class);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        return UiSupport.dialogOf(() -> UiSupport.click(UiSupport.button(m_panel, "Check for new licenses")));
    }

    /** @return the store tab of the Licenses view */
    static KNIMEStorePanel storePanel() throws Exception {
        // Shows the Licenses view and finds its store panel in the view's shell;
        // StorePreferencePageTest uses it too, to see what the tab shows after OK.
        final IViewPart view = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
            .showView("com.talbetia.licenses.internal.view.LicenseStoreView");
        return UiSupport.find(view.getSite().getShell(), KNIMEStorePanel.class).get(0);
    }
}
