/*
 * Builds the SWT panel where the user picks a license server, chooses license types and requests
 * new licenses. A three-column grid holds the server table and license-type checklist on the first
 * row, the address label and field on the second, and the button on the third. Picking a server,
 * or pressing Enter in the address field, schedules a LicenseTypesJob that fills the checklist.
 * The button schedules a FetchLicensesJob and stores the address, types and matching server in
 * LicenseServerPreferences. The constructor must create the server table and checklist before the
 * address field, and the address field before the button, because later steps read the earlier
 * widgets.
 */
package com.talbetia.licenses.internal.server;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.service.prefs.BackingStoreException;

class LicenseServerPanel extends Composite implements IEclipsePreferences.IPreferenceChangeListener {

    /**
     * Viewer over the mount points offered as servers; it is filled by FindLicenseServersJob at
     * construction and after each mount-point preference change.
     */
    private TableViewer m_serverList;

    /**
     * Holds the REST address used for both the license-type query and the license request; an
     * empty text disables both.
     */
    private Text m_serverAddress;

    /**
     * Enabled only while the address is non-empty and at least one license type is checked, as
     * kept by setCheckButtonState.
     */
    private Button m_checkForLicenses;

    /**
     * Checklist whose input and checked items are replaced from LicenseTypesJob; its checked
     * elements become the requested types.
     */
    private CheckboxTableViewer m_licenseTypes;

    /**
     * Labels the single server column: content providers show their image and mount ID, any other
     * object its toString, and null an empty string, so columnIndex is ignored.
     */
    private class MountPointTableLabelProvider implements ITableLabelProvider {

        /** {@inheritDoc} */
        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            if (element instanceof AbstractContentProvider) {
                return ((AbstractContentProvider)element).getImage();
            } else {
                return null;
            }
        }

        /** {@inheritDoc} */
        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            if (element instanceof AbstractContentProvider) {
                return ((AbstractContentProvider)element).getMountID();
            } else if (element != null) {
                return element.toString();
            } else {
                return "";
            }
        }

        /** {@inheritDoc} */
        @Override
        public void addListener(final ILabelProviderListener listener) {
            // not needed
        }

        /** {@inheritDoc} */
        @Override
        public void dispose() {
            // not needed
        }

        /** {@inheritDoc} */
        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void removeListener(final ILabelProviderListener listener) {
            // not needed
        }

    }

    /**
     * Column 0 is the "Use" checkbox column and gets no text; only column 1 shows the license
     * type.
     */
    private class LicenseTypeLabelProvider implements ITableLabelProvider {

        /** {@inheritDoc} */
        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            if (columnIndex == 1) {
                return element.toString();
            } else {
                return "";
            }
        }

        /** {@inheritDoc} */
        @Override
        public void addListener(final ILabelProviderListener listener) {
        }

        /** {@inheritDoc} */
        @Override
        public void dispose() {
        }

        /** {@inheritDoc} */
        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public void removeListener(final ILabelProviderListener listener) {
        }

    }

    /**
     * Constructor called from {@link LicenseServerSourceProvider}.
     * @param parent the parent {@link Composite} to create this component in
     */
    LicenseServerPanel(final Composite parent) {
        super(parent, SWT.NONE);

        // Three columns: the server table spans two beside the one-column checklist, the label
        // takes one beside the address field spanning two, and the button spans all three.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

        // The server viewer must exist before createAddressField, which reads its selection.
        Table table = createServerTable();
        m_serverList = new TableViewer(table);
        m_serverList.setContentProvider(ArrayContentProvider.getInstance());
        m_serverList.setLabelProvider(new MountPointTableLabelProvider());
        m_serverList.addPostSelectionChangedListener(e -> serverSelected(e));
        // Only schedules the lookup; the table is filled later by the job, not before the
        // constructor returns.
        fetchLicenseServers();

        // The checklist must exist before the address field, whose initial fetchLicenseTypes hands
        // it to the job.
        createLicenseTypesList(this);
        createAddressField(this);

        // Created last because setCheckButtonState reads both the address field and the checklist.
        createCheckForLicensesButton(this);

        // The server list is reloaded when the mount points change, until the panel is disposed.
        IEclipsePreferences mountPoints = InstanceScope.INSTANCE.getNode("org.knime.workbench.explorer.view");
        mountPoints.addPreferenceChangeListener(this);
        addDisposeListener(e -> mountPoints.removePreferenceChangeListener(this));
    }

    private void createAddressField(final Composite parent) {
        Label l = new Label(parent, SWT.NONE);
        l.setText("Server address");
        m_serverAddress = new Text(parent, SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.minimumWidth = 250;
        gd.horizontalSpan = 2;
        m_serverAddress.setLayoutData(gd);
        // Text is set before the modify listener is added below, so this initial value neither
        // turns black nor touches the button, which does not exist yet.
        if (LicenseServerPreferences.getInstance().getAddress().isPresent()) {
            m_serverAddress.setText(LicenseServerPreferences.getInstance().getAddress().map(u -> u.toString()).orElse(""));
        } else {
            // With no stored address a default is shown in gray as a hint; any edit turns it black
            // through the modify listener.
            m_serverAddress.setText("http://localhost:8080/com.talbetia.enterprise.server/rest");
            m_serverAddress.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        }
        m_serverAddress.addModifyListener(e -> {
            m_serverAddress.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            setCheckButtonState();
        });
        // Enter fetches as a user job, so a failed query is reported as an error status instead of
        // being only logged.
        m_serverAddress.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                fetchLicenseTypes(true);
            }
        });
        // With no server row selected, types are fetched for whatever address the field now holds,
        // as a background job whose failures are only logged.
        if (m_serverList.getSelection().isEmpty()) {
            fetchLicenseTypes(false);
        }
    }

    private Table createServerTable() {
        Table table = new Table(this, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.SINGLE);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false);
        gd.minimumWidth = 200;
        // Two rows high: for example an item height of 20, header of 25 and grid line of 1 gives
        // 20 * 2 + 25 + 1 = 66 pixels.
        gd.heightHint = getTableHeightHint(table, 2);
        gd.horizontalSpan = 2;
        table.setLayoutData(gd);

        TableColumn mountCol = new TableColumn(table, SWT.NONE);
        mountCol.setText("Server");
        mountCol.setWidth(250);
        mountCol.setResizable(true);

        return table;
    }

    private void createLicenseTypesList(final Composite parent) {
        Table table = new Table(parent,
            SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.SINGLE | SWT.CHECK);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        m_licenseTypes = new CheckboxTableViewer(table);
        m_licenseTypes.setContentProvider(ArrayContentProvider.getInstance());
        m_licenseTypes.setLabelProvider(new LicenseTypeLabelProvider());
        m_licenseTypes.addCheckStateListener(e -> setCheckButtonState());

        GridData gd = new GridData(GridData.FILL, SWT.TOP, true, true);
        gd.heightHint = getTableHeightHint(table, 2);
        table.setLayoutData(gd);

        TableColumn checkCol = new TableColumn(table, SWT.NONE);
        checkCol.setText("Use");
        checkCol.setWidth(40);
        checkCol.setResizable(false);

        TableColumn typeCol = new TableColumn(table, SWT.NONE);
        typeCol.setText("License type");
        typeCol.setWidth(250);
        typeCol.setResizable(true);
    }

    private void createCheckForLicensesButton(final Composite parent) {
        m_checkForLicenses = new Button(parent, SWT.PUSH);
        m_checkForLicenses.setText("Check for &new licenses");
        GridData layoutData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        layoutData.horizontalSpan = 3;
        m_checkForLicenses.setLayoutData(layoutData);
        m_checkForLicenses.addSelectionListener(new SelectionAdapter() {

            /** {@inheritDoc} */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                fetchLicenses();
            }

        });
        // Sets the initial state, since no modify or check event has fired yet.
        setCheckButtonState();
    }

    private void setCheckButtonState() {
        m_checkForLicenses.setEnabled(
            !m_serverAddress.getText().isEmpty() && m_licenseTypes.getCheckedElements().length > 0);
    }

    private void fetchLicenses() {
        // An empty address does nothing, matching the disabled button.
        if (!m_serverAddress.getText().isEmpty()) {
            List<String> licenseTypes = Arrays.stream(m_licenseTypes.getCheckedElements()).map(e -> e.toString())
                .collect(Collectors.toList());
            try {
                URI address = new URI(m_serverAddress.getText());
                // The job is scheduled before the preferences are written, so a
                // BackingStoreException below is only logged and the request still runs.
                new FetchLicensesJob(address, licenseTypes, this).schedule();
                LicenseServerPreferences.getInstance().setAddress(address);
                LicenseServerPreferences.getInstance().setLicenseTypes(licenseTypes);
                Object o = ((IStructuredSelection)m_serverList.getSelection()).getFirstElement();
                if (o instanceof ExplorerServerContentProvider) {
                    ExplorerServerContentProvider prov = (ExplorerServerContentProvider)o;
                    // The server is remembered only if its REST address equals the typed one;
                    // after selecting a server and editing the address, only the address and types
                    // are stored. A server without an address never matches.
                    if (address.equals(prov.getRESTAddress().orElse(null))) {
                        LicenseServerPreferences.getInstance().setSelectedServer(prov);
                    }
                }
            } catch (URISyntaxException ex) {
                // On an unparsable address nothing is scheduled and no preference is changed.
                MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
                mb.setText("Invalid server address");
                mb.setMessage("The server address '" + m_serverAddress.getText() + "' is not a valid URL.");
                mb.open();
            } catch (BackingStoreException ex) {
                NodeLogger.getLogger(getClass()).error(
                    "Could not save selected license server settings to preferences: "
                        + ex.getMessage(), ex);
            }
        }
    }

    private int getTableHeightHint(final Table table, final int rows) {
        // The default font is swapped for the dialog font before measuring, because item and
        // header heights depend on the font in use.
        if (table.getFont().equals(JFaceResources.getDefaultFont())) {
            table.setFont(JFaceResources.getDialogFont());
        }
        int result = table.getItemHeight() * rows + table.getHeaderHeight();
        if (table.getLinesVisible()) {
            // Lines sit only between rows, so two rows add one line width.
            result += table.getGridLineWidth() * (rows - 1);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent evt) {
        // Only the mount-point key of the explorer view node reloads the servers; other keys on
        // that node are ignored.
        if ("knime.explorer.mountpoint.xml".equals(evt.getKey())) {
            fetchLicenseServers();
        }
    }

    /**
     * Fills in the address of the selected server and fetches its license types.
     *
     * @param e the selection event
     */
    private void serverSelected(final SelectionChangedEvent e) {
        // Only a selected ExplorerServerContentProvider is handled; an empty selection or any
        // other element leaves the address and types unchanged.
        if (e.getSelection() instanceof IStructuredSelection
            && ((IStructuredSelection)e.getSelection()).getFirstElement() instanceof ExplorerServerContentProvider) {
            ExplorerServerContentProvider prov =
                (ExplorerServerContentProvider)((IStructuredSelection)e.getSelection()).getFirstElement();
            // Setting the text also fires the modify listener, which updates the button state.
            m_serverAddress.setText(prov.getRESTAddress().get().toString());
            m_serverAddress.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            // Fetched as a user job, so failures are reported as errors.
            fetchLicenseTypes(true);
        }
    }

    private void fetchLicenseTypes(final boolean userJob) {
        // An empty address schedules nothing and the checklist keeps its current contents.
        if (m_serverAddress.getText().isEmpty()) {
            return;
        }

        try {
            LicenseTypesJob job = new LicenseTypesJob(new URI(m_serverAddress.getText()), m_licenseTypes);
            // LicenseTypesJob returns an error status on failure only for user jobs; otherwise it
            // logs and returns OK.
            job.setUser(userJob);
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(final IJobChangeEvent event) {
                    // done runs off the UI thread, so the button update is posted to the display.
                    // It is queued after the job's own table update and therefore sees the new
                    // checked items. A panel closed meanwhile is left alone.
                    if (!LicenseServerPanel.this.isDisposed()) {
                        LicenseServerPanel.this.getDisplay().asyncExec(() -> {
                            if (!LicenseServerPanel.this.isDisposed()) {
                                setCheckButtonState();
                            }
                        });
                    }
                }
            });
            job.schedule();
        } catch (URISyntaxException ex) {
            // Same message as in fetchLicenses; the checklist is left unchanged.
            MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
            mb.setText("Invalid server address");
            mb.setMessage("The server address '" + m_serverAddress.getText() + "' is not a valid URL.");
            mb.open();
        }
    }

    private void fetchLicenseServers() {
        // The job gets the viewer itself and fills it asynchronously.
        new FindLicenseServersJob(m_serverList).schedule();
    }

}
