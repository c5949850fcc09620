package com.talbetia.licenses.view;

import com.talbetia.licenses.LicensePreferences;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseStoreListener;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.util.crypto.IEncrypter;

/**
 * This class is a view to list all registered licenses in Eclipse.
 */
public class LicenseStoreView extends ViewPart implements LicenseStoreListener,
        IEclipsePreferences.IPreferenceChangeListener {
    /**
     * Action to toggle between showing all licenses and showing only valid licenses.
     */
    private class ShowAllLicensesAction extends Action {
        /**
         * Default constructor.
         */
        public ShowAllLicensesAction() {
            // Check-box style, so the menu entry's check mark mirrors m_showAllLicenses, which
            // starts false and so starts unchecked.
            super("Show all licenses", IAction.AS_CHECK_BOX);
            setToolTipText("Shows all licenses including expired licenses");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getId() {
            // Derived from the view's class name, e.g.
            // "com.talbetia.licenses.view.LicenseStoreView.show-all", keeping the id distinct from
            // the purge actions.
            return LicenseStoreView.class.getName() + ".show-all";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Flip the flag first, then set the check mark from it, so the mark and the filter
            // cannot disagree.
            m_showAllLicenses = !m_showAllLicenses;
            setChecked(m_showAllLicenses);
            // Reuses the listener path so the tree is rebuilt with the new filter on the display
            // thread.
            licensesChanged(LicenseStore.getDefaultStore());
        }
    }

    /**
     * Password encrypter.
     */
    private final IEncrypter m_encrypter = LicensePreferences.createPasswordEncrypter();

    /**
     * KNIME Store login.
     */
    private Text m_storeLogin;

    /**
     * KNIME Store password.
     */
    private Text m_storePassword;

    /**
     * "Check for new licenses" button.
     */
    private Button m_checkForLicenses;

    /**
     * License store tree.
     */
    private LicenseStoreTree m_licenseTree;

    /**
     * If true, the view shows all licenses including expired licenses. Otherwise only valid licenses are shown.
     */
    private boolean m_showAllLicenses;

    /**
     * Preferences.
     */
    private final IEclipsePreferences m_preferences = ConfigurationScope.INSTANCE.getNode("com.talbetia.licenses");

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(final Composite parent) {
        // Order matters in the two-column grid: label and field pairs fill the rows first, then
        // the button and the tree each take a full row.
        final Composite panel = createComposite(parent);
        createStoreLoginFields(panel);
        createCheckForLicensesButton(panel);
        createLicenseTree(panel);

        // create actions
        IActionBars bars = getViewSite().getActionBars();
        // Menu entries appear in the order they are added.
        bars.getMenuManager().add(new PurgeExpiredLicensesAction());
        bars.getMenuManager().add(new PurgeInvalidLicensesAction());
        bars.getMenuManager().add(new ShowAllLicensesAction());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IViewSite site) throws PartInitException {
        super.init(site);
        // Registered in init and removed in dispose, so each listener is added once for the life
        // of the view.
        LicenseStore.getDefaultStore().addListener(this); // refresh contents on license changes
        m_preferences.addPreferenceChangeListener(this); // update contents on preference changes
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Detach both listeners before super.dispose so no refresh is posted for a disposed view.
        LicenseStore.getDefaultStore().removeListener(this); // stop listening for license changes
        m_preferences.removePreferenceChangeListener(this); // stop listening for preference changes
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
        // Valid only after createPartControl has created the tree.
        m_licenseTree.getControl().setFocus();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void licensesChanged(final LicenseStore store) {
        // The store may report changes from any thread, so the refresh is posted to the display
        // thread and this call returns at once. The filter flag is read when the runnable runs,
        // not when the change was reported.
        m_licenseTree.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                m_licenseTree.refresh(store, m_showAllLicenses);
            }
        });
    }

    /**
     * Creates a composite that acts as a panel for the view.
     *
     * @param parent Parent composite.
     * @return The panel composite.
     */
    private Composite createComposite(final Composite parent) {
        // set up composite
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: a label and its field per row.
        GridLayout layout = new GridLayout(2, false);
        // No margins, so the panel lines up with the edges of the view.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        return composite;
    }

    /**
     * Creates the fields for logging into the KNIME store to check for new user licenses.
     *
     * @param parent Parent composite.
     */
    private void createStoreLoginFields(final Composite parent) {
        // create login pref
        Label loginLabel = new Label(parent, SWT.NONE);
        // '&' sets the mnemonic. If the label gets focus, the listener passes it on to the login
        // field.
        loginLabel.setText("KNIME Store &login");
        loginLabel.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
                m_storeLogin.setFocus();
            }

            @Override
            public void focusLost(final FocusEvent e) {
                // nothing to do
            }
        });
        m_storeLogin = new Text(parent, SWT.BORDER | SWT.SINGLE);
        // Empty when no login has been stored yet.
        m_storeLogin.setText(m_preferences.get("knime.store.login", ""));
        m_storeLogin.setToolTipText("Enter your KNIME Store/Forum login name here");
        m_storeLogin.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // create password pref
        Label passwordLabel = new Label(parent, SWT.NONE);
        passwordLabel.setText("KNIME Store &password");
        passwordLabel.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
                m_storePassword.setFocus();
            }

            @Override
            public void focusLost(final FocusEvent e) {
                // nothing to do
            }
        });
        // The password is stored encrypted. Any decryption failure, including a stored value that
        // is not valid ciphertext, leaves the field empty so the view still opens.
        String encPassword = m_preferences.get("knime.store.password", "");
        String password;
        try {
            password = m_encrypter.decrypt(encPassword);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException | IOException ex) {
            password = "";
        }
        m_storePassword = new Text(parent, SWT.BORDER | SWT.SINGLE);
        m_storePassword.setText(password);
        m_storePassword.setToolTipText("Enter your KNIME Store/Forum password here");
        m_storePassword.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Masks the typed password.
        m_storePassword.setEchoChar('*');
    }

    /**
     * Creates the "Check for new licenses" button.
     *
     * @param parent Parent composite.
     */
    private void createCheckForLicensesButton(final Composite parent) {
        // create button
        m_checkForLicenses = new Button(parent, SWT.PUSH);
        m_checkForLicenses.setText("Check for &new licenses");
        GridData layoutData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        // Spans both columns so the button sits centred on its own row.
        layoutData.horizontalSpan = 2;
        m_checkForLicenses.setLayoutData(layoutData);

        // add event handling
        m_checkForLicenses.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent e) { // NOSONAR
                // Uses the current field text, not the stored preferences, so edits in the view
                // take effect without saving them first.
                new FetchLicensesJob(m_storeLogin.getText(), m_storePassword.getText(), parent).schedule();
            }
        });
    }

    /**
     * Creates the license tree.
     *
     * @param parent Parent composite.
     */
    private void createLicenseTree(final Composite parent) {
        // The tree starts with the current filter flag, which is false until the action is
        // toggled.
        m_licenseTree = new LicenseStoreTree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI,
                m_showAllLicenses);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        m_licenseTree.getControl().setLayoutData(layoutData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent evt) {
        // Keeps the fields in step with changes to the same preference node made elsewhere. Other
        // keys are ignored.
        if ("knime.store.login".equals(evt.getKey())) {
            m_storeLogin.setText(Objects.toString(evt.getNewValue(), ""));
        } else if ("knime.store.password".equals(evt.getKey())) {
            try {
                // The new value is encrypted like the stored one. If it cannot be decrypted, the
                // field is cleared.
                m_storePassword.setText(evt.getNewValue() == null ? "" : m_encrypter.decrypt((String)evt.getNewValue()));
            } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException
                    | InvalidAlgorithmParameterException | IOException ex) {
                m_storePassword.setText("");
            }
        }
    }
}
