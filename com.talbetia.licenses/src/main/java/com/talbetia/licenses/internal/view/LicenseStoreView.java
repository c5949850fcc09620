/*
 * Eclipse view that stacks tabs from LicenseSourceProvider extensions above a LicenseStoreTree and
 * keeps the tree in step with the default license store. init registers the view as a store
 * listener and dispose removes it. createPartControl builds the tabs, the tree and the menu
 * actions. Each change reported to the listener, and each show-all toggle, ends in
 * licensesChanged, which rebuilds the tree using the current show-all flag.
 */
package com.talbetia.licenses.internal.view;

import com.talbetia.licenses.LicenseSourceProvider;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseStoreListener;

import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;

/**
 * Eclipse view displaying licenses.
 */
public class LicenseStoreView extends ViewPart implements LicenseStoreListener {

    /**
     * Each configuration element under this extension point that has a class attribute becomes one
     * tab.
     */
    private static final String EXT_POINT_ID =
        "com.talbetia.licenses.LicenseSourceProvider";

    private LicenseStoreTree m_licenseTree;

    /**
     * Starts false, so the tree first filters licenses by name; only ShowAllLicensesAction changes
     * it.
     */
    private boolean m_showAllLicenses;

    private TabFolder m_folders;


    /**
     * Action for toggling whether to show all or only valid licenses in this view.
     */
    private class ShowAllLicensesAction extends Action {

        /**
         * Creates a new action.
         */
        public ShowAllLicensesAction() {
            super("Show all licenses", AS_CHECK_BOX);
            setToolTipText("Shows all licenses including expired licenses");
        }

        @Override
        public String getId() {
            return LicenseStoreView.class.getName() + ".show-all";
        }

        @Override
        public void run() {
            // The flag is flipped and the check mark set from it; the tree is then rebuilt through
            // the same path as a store change.
            m_showAllLicenses = !m_showAllLicenses;
            setChecked(m_showAllLicenses);
            licensesChanged(LicenseStore.getDefaultStore());
        }

    }

    @Override
    public void createPartControl(final Composite parent) {
        Composite panel = createComposite(parent);

        m_folders = new TabFolder(panel, SWT.TOP);
        // The tallest tab's preferred height becomes the folder's height hint, e.g. tabs of 120
        // and 80 pixels give 120; a result of 0, from only failed tabs, leaves the hint unset.
        int preferredHeight = createTabs(parent);
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        if (preferredHeight > 0) { // -1 if no tab has been created
            gd.heightHint = preferredHeight;
        }
        m_folders.setLayoutData(gd);

        createLicenseTree(panel);

        final IActionBars bars = getViewSite().getActionBars();
        bars.getMenuManager().add(new PurgeExpiredLicensesAction());
        bars.getMenuManager().add(new PurgeInvalidLicensesAction());
        bars.getMenuManager().add(new ShowAllLicensesAction());
    }

    /**
     * Creates tabs above the license tree based on any provided extensions.
     * @param parent the parent composite
     *
     * @return the preferred height of the tabs
     *
     */
    private int createTabs(final Composite parent) {
        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(EXT_POINT_ID);
        assert point != null : "Invalid extension point id: " + EXT_POINT_ID;
        // Each element with a class attribute creates its tab as a side effect inside mapToInt;
        // orElse(-1) covers the case of no such element.
        return Stream.of(point.getExtensions())
            .flatMap(ext -> Stream.of(ext.getConfigurationElements()))
            .filter(e -> e.getAttribute("class") != null)
            // get max height of all tabs
            .mapToInt(e -> createTabFromProvider(parent, e)).max().orElse(-1);
    }

    /**
     * Creates a tab based on the provided configuration element and returns the height of the created tab.
     * @param parent the parent composite
     * @param e the configuration element as defined by a LicenseSourceProvider extension
     * @return the calculated preferred height of the tab
     */
    private int createTabFromProvider(final Composite parent, final IConfigurationElement e) {
        try {
            // If instantiating the named provider class or building the tab throws CoreException,
            // the error is logged and the height counts as 0.
            LicenseSourceProvider provider = (LicenseSourceProvider)e.createExecutableExtension("class");
            TabItem tab = new TabItem(m_folders, SWT.NONE);
            tab.setText(provider.getName());
            // The provider's composite is created with the tab folder as its parent, which
            // TabItem.setControl needs.
            Composite c = provider.createLicenseViewComposite(m_folders);
            GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
            c.setLayoutData(gd);
            c.pack();
            tab.setControl(c);
            return c.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        } catch (CoreException ex) {
            NodeLogger.getLogger(getClass()).error(
                "Could not create license tab from " + e.getAttribute("class") + ": " + ex.getMessage(), ex);
            return 0;
        }
    }

    @Override
    public void init(final IViewSite site) throws PartInitException {
        super.init(site);
        // Registered in init and removed in dispose, so the default store does not keep a closed
        // view as a listener.
        LicenseStore.getDefaultStore().addListener(this);
    }

    @Override
    public void dispose() {
        LicenseStore.getDefaultStore().removeListener(this);
        super.dispose();
    }

    @Override
    public void setFocus() {}

    @Override
    public void licensesChanged(final LicenseStore store) {
        // asyncExec runs the refresh on the display's UI thread, whichever thread reported the
        // change; m_showAllLicenses is read when the task runs, not when it is posted.
        m_licenseTree.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                m_licenseTree.refresh(store, m_showAllLicenses);
            }
        });
    }

    private Composite createComposite(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // One column with no margins, so the tab folder and the tree fill the view from edge to
        // edge.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return composite;
    }

    private void createLicenseTree(final Composite parent) {
        m_licenseTree = new LicenseStoreTree(parent, SWT.BORDER | SWT.MULTI
                | SWT.H_SCROLL | SWT.V_SCROLL, m_showAllLicenses);

        // layout the table
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        m_licenseTree.getControl().setLayoutData(layoutData);

    }
}
