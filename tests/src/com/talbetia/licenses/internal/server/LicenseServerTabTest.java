/*
 * Exercises the License Server tab panel that LicenseServerSourceProvider creates, inside a real
 * SWT shell. Mounts are written as instance preferences, and licence servers come from
 * LicenseServerStandIn instances started per test. Each test begins with reset preferences and an
 * empty mount table, so the panel first shows only the no-servers row. A test then changes mounts,
 * the address or the checked types, and waits for the tables to update before clicking the check
 * button and reading the dialog UiSupport captures. Teardown empties mounts and preferences again,
 * disposes the shell and stops every server serve started, so no test sees another's settings.
 */
package com.talbetia.licenses.internal.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.licenses.internal.UiSupport;
import com.talbetia.licenses.internal.UiSupport.Shown;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.LicenseServerStandIn;

/** The License Server tab: the panel as the view's source provider makes it, its jobs and preferences. */
class LicenseServerTabTest {

    /**
     * Text of the single row the server table shows when no mounted server qualifies; setup and
     * the reachability test wait for it in the last column.
     */
    private static final String NO_SERVERS = "No license servers found.";

    /**
     * Each server serve starts, kept so teardown can stop them all, including one a test has
     * already stopped.
     */
    private final List<LicenseServerStandIn> m_servers = new ArrayList<>();

    private Shell m_shell;

    private Table m_serverTable;

    private Table m_typeTable;

    private Text m_address;

    private Button m_check;

    @BeforeEach
    void openPanel() throws Exception {
        // Preferences and mounts are emptied before the panel is built, so it reads no leftover
        // address, types or servers from an earlier test.
        resetPreferences();
        mount();
        m_shell = new Shell(Display.getCurrent());
        m_shell.setLayout(new FillLayout());
        final LicenseServerPanel panel =
            (LicenseServerPanel)new LicenseServerSourceProvider().createLicenseViewComposite(m_shell);
        m_shell.setSize(800, 300);
        m_shell.open();
        final List<Table> tables = UiSupport.find(panel, Table.class);
        // The two tables are told apart only by style: the server list lacks SWT.CHECK and the
        // licence type list has it; findFirst takes the first of each kind.
        m_serverTable = tables.stream().filter(t -> (t.getStyle() & SWT.CHECK) == 0).findFirst().get();
        m_typeTable = tables.stream().filter(t -> (t.getStyle() & SWT.CHECK) != 0).findFirst().get();
        m_address = UiSupport.find(panel, Text.class).get(0);
        m_check = UiSupport.button(panel, "Check for new licenses");
        // The panel fills its tables after it opens, so setup blocks until the empty list is
        // shown; a test that began earlier could see a stale row.
        UiSupport.waitUntil("the empty server list", () -> texts(m_serverTable).equals(List.of(NO_SERVERS)));
    }

    @AfterEach
    void closePanel() throws Exception {
        // With no arguments mount writes an empty mountpoints element, so the panel sees no
        // servers while it is still open.
        mount();
        resetPreferences();
        // Lets pending UI work finish before the shell is disposed under it.
        UiSupport.settle();
        m_shell.dispose();
        m_servers.forEach(LicenseServerStandIn::stop);
    }

    @Test
    void checkForNewLicensesAsksTheMountedServerAndSavesTheChoice() throws Exception {
        final String address = serve("T1", "T2");
        mount("LS", address);
        UiSupport.waitUntil("the mounted server's types", () -> texts(m_typeTable).equals(List.of("T1", "T2")));
        assertEquals(List.of("LS"), texts(m_serverTable));
        assertEquals(address, m_address.getText());
        // Item 1 is T2; unchecking it leaves T1 as the only requested type, which the saved
        // preferences later show as a one-element list.
        uncheck(m_typeTable.getItem(1));

        final Shown shown = checkForNewLicenses();

        assertEquals("License server", shown.title());
        assertEquals(SWT.ICON_ERROR, shown.icon());
        // The server refuses T1 with HTTP 403, so the dialog reports that line with the address
        // and ends saying nothing was added, yet the choices below are still saved.
        assertTrue(shown.message().contains(" \u25CF No license available for T1 (HTTP 403 from " + address),
            shown.message());
        assertTrue(shown.message().endsWith("No new licenses added."), shown.message());
        final LicenseServerPreferences prefs = LicenseServerPreferences.getInstance();
        assertEquals(Optional.of(URI.create(address)), prefs.getAddress());
        assertEquals(List.of("T1"), prefs.getRequestedLicenseTypes());
        assertEquals("LS", prefs.getSelectedServer().get().getMountID());
        // Checks the raw stored key as well as the getter, so the mount ID really reaches the
        // preference node.
        assertEquals("LS", stored().get("server-mount-id", null));
    }

    @Test
    void changedSettingsReplaceTheSavedOnes() throws Exception {
        final String first = serve("A1", "A2");
        final String second = serve("B1");
        enter(first);
        UiSupport.waitUntil("the first server's types", () -> texts(m_typeTable).equals(List.of("A1", "A2")));
        checkForNewLicenses();
        enter(second);
        UiSupport.waitUntil("the second server's types", () -> texts(m_typeTable).equals(List.of("B1")));
        checkForNewLicenses();

        final IEclipsePreferences stored = stored();
        assertEquals(second, stored.get("server-address", null));
        // Types are stored as a child node keyed by index; after the second check it holds only
        // key "0" with B1, so the first server's two entries were replaced, not merged.
        assertEquals(List.of("0"), Arrays.asList(stored.node("license-types").keys()));
        assertEquals("B1", stored.node("license-types").get("0", null));
        // Setting an empty list removes every key from the child node.
        LicenseServerPreferences.getInstance().setLicenseTypes(List.of());
        assertEquals(List.of(), Arrays.asList(stored.node("license-types").keys()));
    }

    /**
     * Of four mounts, Local has no address, Empty serves no types, Down is stopped and LS serves
     * T1, so only LS is listed; remounting only Local then empties the list.
     */
    @Test
    void serverListOffersOnlyReachableMountedServersWithLicences() throws Exception {
        final String withTypes = serve("T1");
        final String withoutTypes = serve();
        final String down = serve();
        // Index 2 is the third server started, the one behind the down address.
        m_servers.get(2).stop();
        mount("Local", null, "Empty", withoutTypes, "Down", down, "LS", withTypes);
        UiSupport.waitUntil("only the server with licences", () -> texts(m_serverTable).equals(List.of("LS")));
        mount("Local", null);
        UiSupport.waitUntil("no server", () -> texts(m_serverTable).equals(List.of(NO_SERVERS)));
    }

    /**
     * An address with a space fails URL parsing; Return and the button give the same error dialog,
     * and the address and types stay empty.
     */
    @Test
    void invalidAddressIsReportedAndNothingIsSaved() throws Exception {
        enter(serve("T1"));
        UiSupport.waitUntil("the server's types", () -> texts(m_typeTable).equals(List.of("T1")));
        final Shown invalid = new Shown("Invalid server address",
            "The server address 'http://bad host/rest' is not a valid URL.", SWT.ICON_ERROR);

        m_address.setText("http://bad host/rest");
        assertEquals(invalid, UiSupport.dialogOf(this::pressReturn));
        assertEquals(invalid, checkForNewLicenses());

        assertEquals(Optional.empty(), LicenseServerPreferences.getInstance().getAddress());
        assertEquals(List.of(), LicenseServerPreferences.getInstance().getRequestedLicenseTypes());
    }

    private String serve(final String... types) throws Exception {
        final LicenseServerStandIn server = new LicenseServerStandIn(List.of(types));
        server.start(0);
        m_servers.add(server);
        // The panel is given the server's address with "/rest" appended; that string is also what
        // the preferences are compared against.
        return server.getAddress() + "/rest";
    }

    /** Sets the mount table to the pairs of mount ID and address (null for a local mount point). */
    static void mount(final String... idsAndAddresses) {
        final StringBuilder xml = new StringBuilder("<mountpoints>");
        for (int i = 0; i < idsAndAddresses.length; i += 2) {
            xml.append("<mountpoint id=\"").append(idsAndAddresses[i]).append('"')
                .append(idsAndAddresses[i + 1] == null ? "" : " address=\"" + idsAndAddresses[i + 1] + '"')
                .append("/>");
        }
        // The panel reads its mounts from this key of the explorer view's instance node.
        InstanceScope.INSTANCE.getNode("org.knime.workbench.explorer.view").put("knime.explorer.mountpoint.xml",
            xml.append("</mountpoints>").toString());
    }

    /**
     * Clears the selected server, address and types through LicenseServerPreferences, the state
     * each test starts and ends with.
     */
    static void resetPreferences() throws Exception {
        final LicenseServerPreferences prefs = LicenseServerPreferences.getInstance();
        prefs.setSelectedServer(null);
        prefs.setAddress(null);
        prefs.setLicenseTypes(List.of());
    }

    private static IEclipsePreferences stored() {
        // The raw instance node LicenseServerPreferences stores into, used to check key names and
        // values directly.
        return InstanceScope.INSTANCE.getNode("com.talbetia.licenses.client");
    }

    private static List<String> texts(final Table table) {
        // Reads the last column of each row, where both the names and the no-servers text appear.
        return Stream.of(table.getItems()).map(i -> i.getText(table.getColumnCount() - 1)).collect(Collectors.toList());
    }

    private Shown checkForNewLicenses() {
        // The click is only made once the button is enabled; the result is the dialog the click
        // opens, as UiSupport captures it.
        UiSupport.waitUntil("the enabled button", m_check::isEnabled);
        return UiSupport.dialogOf(() -> UiSupport.click(m_check));
    }

    /** Types the address and presses Return in the field. */
    private void enter(final String address) {
        m_address.setText(address);
        pressReturn();
    }

    private void pressReturn() {
        // Sends the Return traversal a key press would, with doit set, so the field's traverse
        // listener applies the address.
        final Event traverse = new Event();
        traverse.detail = SWT.TRAVERSE_RETURN;
        traverse.doit = true;
        m_address.notifyListeners(SWT.Traverse, traverse);
    }

    /** Unchecks the item as a click on its box does. */
    private void uncheck(final TableItem item) {
        // setChecked fires no event, so a Selection event with detail SWT.CHECK is sent to the
        // table to run its listeners as a real click would.
        item.setChecked(false);
        final Event select = new Event();
        select.item = item;
        select.detail = SWT.CHECK;
        item.getParent().notifyListeners(SWT.Selection, select);
    }
}
