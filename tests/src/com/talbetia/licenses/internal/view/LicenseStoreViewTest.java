/*
 * Opens the Licenses view in the workbench and checks its tabs, the tree built from the default
 * LicenseStore, and the menu actions show-all, purge-expired and purge-invalid. Tests add licences
 * made by UiSupport.licence, then wait until the tree shows them, since it updates after the store
 * changes. Tree items are found through the License inside each item's TreeNode data. Setup
 * records the user licence files, and teardown deletes those added and settles the UI.
 */
package com.talbetia.licenses.internal.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseTypes;
import com.talbetia.licenses.internal.UiSupport;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/** The Licenses view, its tree, tabs and menu actions. */
class LicenseStoreViewTest {

    /**
     * Taken once when the class loads, so every expiry date a test builds is counted from the same
     * day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static final LicenseTypes PMML = LicenseTypes.KNIMEPMMLCompilationIO;

    private Set<Path> m_before;

    private LicenseStoreView m_view;

    private Tree m_tree;

    @BeforeEach
    void openView() throws Exception {
        m_before = UiSupport.userFiles();
        m_view = (LicenseStoreView)PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
            .showView("com.talbetia.licenses.internal.view.LicenseStoreView");
        // The first Tree in the view's shell is the licence tree.
        m_tree = UiSupport.find(m_view.getSite().getShell(), Tree.class).get(0);
    }

    @AfterEach
    void cleanUp() throws Exception {
        UiSupport.removeTestLicences(m_before);
        UiSupport.settle();
    }

    @Test
    void viewShowsTheSourceTabsAndEachStoreLicenceWithStatusAndDetails() throws Exception {
        final TabFolder tabs = UiSupport.find(m_view.getSite().getShell(), TabFolder.class).get(0);
        assertEquals(List.of("License Server", "KNIME Store"),
            Stream.of(tabs.getItems()).map(TabItem::getText).collect(Collectors.toList()));
        // Each tab must carry a control, so neither source tab is empty.
        assertTrue(Stream.of(tabs.getItems()).allMatch(t -> t.getControl() != null));

        final LocalDate expiry = TODAY.plusDays(200);
        LicenseStore.getDefaultStore()
            .addLicense(UiSupport.licence(LicenseTypes.SGECluster, "view-customer", expiry), true);
        UiSupport.waitUntil("the licence in the tree", () -> item("view-customer") != null);
        final TreeItem item = item("view-customer");
        // The added licence is labelled invalid and shown with the shared error icon.
        assertEquals("SGE Cluster Extension (invalid)", item.getText());
        assertSame(ImageRepository.getIconImage(SharedImages.Error), item.getImage());
        // Children are expected in this order, with the expiry formatted through
        // License.DATE_FORMATTER, so the test does not fix a date format of its own.
        assertEquals(List.of("Company: Test company", "Customer: view-customer", "Expires on: " + License.DATE_FORMATTER
            .format(expiry), "Allowed users: tester", "Comment: made by a test"), children(item));
    }

    @Test
    void showAllLicensesTogglesAndKeepsTheTree() throws Exception {
        LicenseStore.getDefaultStore().addLicense(UiSupport.licence(LicenseTypes.Edge, "shown-customer", TODAY), true);
        UiSupport.waitUntil("the licence in the tree", () -> item("shown-customer") != null);
        final IAction showAll = action("show-all");
        // Each run flips the action's checked state; the licence stays in the tree both ways.
        showAll.run();
        UiSupport.settle();
        assertTrue(showAll.isChecked());
        assertNotNull(item("shown-customer"));
        showAll.run();
        UiSupport.settle();
        assertFalse(showAll.isChecked());
        assertNotNull(item("shown-customer"));
    }

    @Test
    void purgeExpiredRemovesOnlyExpiredUserFilesAndTheTreeFollows() throws Exception {
        final LicenseStore store = LicenseStore.getDefaultStore();
        // One licence expired 30 days ago and one expires in 30 days, so purge-expired must tell
        // them apart.
        store.addLicense(UiSupport.licence(PMML, "expired-customer", TODAY.minusDays(30)), true);
        store.addLicense(UiSupport.licence(PMML, "current-customer", TODAY.plusDays(30)), true);
        UiSupport.waitUntil("both licences in the tree",
            () -> item("expired-customer") != null && item("current-customer") != null);

        action("purge-expired").run();

        // The expired file is gone at once after the action runs; only the tree is waited for.
        assertEquals(List.of(), UiSupport.userFilesWith("expired-customer"));
        assertEquals(1, UiSupport.userFilesWith("current-customer").size());
        UiSupport.waitUntil("the expired licence to leave the tree", () -> item("expired-customer") == null);
        assertNotNull(item("current-customer"));
    }

    @Test
    void purgeInvalidRemovesInvalidUserFilesAndTheTreeFollows() throws Exception {
        LicenseStore.getDefaultStore()
            .addLicense(UiSupport.licence(PMML, "forged-customer", TODAY.plusDays(30)), true);
        UiSupport.waitUntil("the licence in the tree", () -> item("forged-customer") != null);
        assertEquals(1, UiSupport.userFilesWith("forged-customer").size());

        // The licence built here shows as invalid in the view, so purge-invalid deletes its user
        // file.
        action("purge-invalid").run();

        assertEquals(List.of(), UiSupport.userFilesWith("forged-customer"));
        UiSupport.waitUntil("the invalid licence to leave the tree", () -> item("forged-customer") == null);
    }

    private IAction action(final String suffix) {
        // Menu item IDs are the view class name, a dot and the suffix; an unknown suffix makes
        // find return null and the cast fails.
        return ((ActionContributionItem)m_view.getViewSite().getActionBars().getMenuManager()
            .find(LicenseStoreView.class.getName() + "." + suffix)).getAction();
    }

    /** @return the top-level item of the licence with the customer, or null */
    private TreeItem item(final String customer) {
        // Searches only top-level items, skipping any whose data is not a TreeNode holding a
        // License; returns null when none matches.
        return Stream.of(m_tree.getItems()).filter(i -> i.getData() instanceof TreeNode
            && ((TreeNode)i.getData()).getValue() instanceof License
            && ((License)((TreeNode)i.getData()).getValue()).getCustomer().equals(customer)).findFirst().orElse(null);
    }

    /** Expands the item as a click on its arrow does and returns its children's texts. */
    private List<String> children(final TreeItem item) {
        // setExpanded fires no event, so an Expand event is sent first to run the tree's expand
        // listeners and have any children they add present before the texts are read.
        final Event expand = new Event();
        expand.item = item;
        m_tree.notifyListeners(SWT.Expand, expand);
        item.setExpanded(true);
        return Stream.of(item.getItems()).map(TreeItem::getText).collect(Collectors.toList());
    }
}
