/*
 * Workbench preference page with a Tips&Tricks checkbox and KNIME Store login and password fields.
 * The checkbox is backed by the workbench UI plugin's preference store, which init attaches. Login
 * and password live in the configuration-scope node "com.talbetia.licenses", and the password is
 * kept there encrypted with the shared password encrypter. createContents builds the widgets,
 * performDefaults resets them from default values, and performOk writes all three values back and
 * flushes the license node. LicenseStoreView listens for changes on that same node, so its login
 * fields follow what is saved here.
 */
package com.talbetia.store;

import com.talbetia.licenses.LicenseFeatures;
import com.talbetia.licenses.LicensePreferences;
import com.talbetia.licenses.LicenseStore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.crypto.IEncrypter;
import org.knime.workbench.ui.KNIMEUIPlugin;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Provides a preference page that allows to manage the KNIME Store account.
 */
public class KNIMEStorePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/** Password encrypter. */
	private final IEncrypter m_encrypter = LicensePreferences.createPasswordEncrypter();

	/**
	 * This is the same configuration node LicenseStoreView listens to. It is read when the fields
	 * are built and written only in performOk.
	 */
	private final IEclipsePreferences m_licensePreferences = ConfigurationScope.INSTANCE.getNode("com.talbetia.licenses");

    /** Tips and tricks button. */
    private Button m_tipsAndTricksButton;

    /** KNIME Store login. */
    private Text m_storeLogin;

    /** KNIME Store password. */
    private Text m_storePassword;

	/**
	 * The order matters in the two-column grid: the checkbox fills a whole row, and then each
	 * label and text pair takes one row below it.
	 */
	@Override
	protected Control createContents(final Composite parent) {
		final Composite panel = createComposite(parent);
        createTipsAndTricksPref(panel);
		createStoreLoginPref(panel);
		return panel;
	}

	/**
	 * Creates a preference page for the KNIME Store manager.
	 */
	public KNIMEStorePreferencePage() {
		// The page title is "KNIME Store", and no image is given.
		super("KNIME Store", null);
		setDescription("Manage your KNIME Store account.");
	}

    /**
     * Creates the preference field for Tips&Tricks window preference.
     *
     * @param parent Parent composite.
     */
    private void createTipsAndTricksPref(final Composite parent) {
        // retrieve feature usage
        String licenseCheckMessage = LicenseStore.getDefaultStore().checkLicense(LicenseFeatures.DisableTipsAndTricks);

        // create pref
        m_tipsAndTricksButton = new Button(parent, SWT.CHECK);
        // A single & makes H the mnemonic, while && shows a literal ampersand in "Tips&Tricks".
        m_tipsAndTricksButton.setText("&Hide Tips&&Tricks window on startup");
        // The box is checked only when checkLicense returns null and the stored flag is true.
        // Without that license it stays unchecked and hidden, so performOk then saves false.
        m_tipsAndTricksButton.setSelection(licenseCheckMessage == null
            && getPreferenceStore().getBoolean("knime.hidetipsandtricks"));
        GridData gd = new GridData();
        // The span of 2 makes the checkbox occupy both grid columns.
        gd.horizontalSpan = 2;
        m_tipsAndTricksButton.setLayoutData(gd);

        // show preference only if enabled
        m_tipsAndTricksButton.setVisible(licenseCheckMessage == null);
    }

	/**
	 * Creates the fields for logging into the KNIME store to check for new user licenses.
	 *
	 * @param parent Parent composite.
	 */
	private void createStoreLoginPref(final Composite parent) {
		// create login pref
		final Label loginLabel = new Label(parent, SWT.NONE);
		loginLabel.setText("KNIME Store &login");
		// Focus that lands on the label is passed straight on to the login text field.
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
		// If nothing is stored yet, the field starts empty.
		m_storeLogin.setText(m_licensePreferences.get("knime.store.login", ""));
		m_storeLogin.setToolTipText("Enter your KNIME Store/Forum login name here");
		m_storeLogin.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// create password pref
		final Label passwordLabel = new Label(parent, SWT.NONE);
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
		// The stored password is encrypted. Any decryption failure leaves the field empty instead
		// of aborting page creation.
		final String encPassword = m_licensePreferences.get("knime.store.password", "");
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
		// The echo character masks what is typed, so the decrypted password is never displayed in
		// the field.
		m_storePassword.setEchoChar('*');
	}

    /**
     * Creates a composite that acts as a panel for the preference page.
     *
     * @param parent Parent composite.
     * @return The panel composite.
     */
    private Composite createComposite(final Composite parent) {
        // set up composite
        final Composite composite = new Composite(parent, SWT.NONE);
        // Two columns hold a label and its text field side by side, with no outer margin.
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        return composite;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performDefaults() {
        // The defaults come from the default values of the plugin store and from the default-scope
        // license node. Nothing is persisted until performOk.
        m_tipsAndTricksButton.setSelection(getPreferenceStore().getDefaultBoolean(
            "knime.hidetipsandtricks"));
        final IEclipsePreferences defaultLicensePreferences = DefaultScope.INSTANCE.getNode("com.talbetia.licenses");
        m_storeLogin.setText(defaultLicensePreferences.get("knime.store.login", ""));
        m_storePassword.setText(defaultLicensePreferences.get("knime.store.password", ""));
        super.performDefaults();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performOk() {
        // The checkbox value goes to the plugin store, while login and password go to the license
        // node.
        getPreferenceStore().setValue("knime.hidetipsandtricks", m_tipsAndTricksButton.getSelection());
		m_licensePreferences.put("knime.store.login", m_storeLogin.getText());
		try {
			// The password is encrypted before it is stored. If encryption throws, put is skipped,
			// the previously stored password stays in place, and the error is only logged.
			m_licensePreferences.put("knime.store.password", m_encrypter.encrypt(m_storePassword.getText()));
		} catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException
				| InvalidAlgorithmParameterException ex) {
			NodeLogger.getLogger(this.getClass()).error("Could not decrypt password: " + ex.getMessage(), ex);
		}
		try {
			// flush writes the configuration node to its backing store. A failure is logged, and
			// the page still closes as if OK succeeded.
			m_licensePreferences.flush();
		} catch (BackingStoreException ex) {
			NodeLogger.getLogger(this.getClass()).error("Could not save license preferences: " + ex.getMessage(), ex);
		}
        return super.performOk(); // NOSONAR
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IWorkbench workbench) {
		// This must run before createContents, because both createTipsAndTricksPref and performOk
		// read getPreferenceStore.
		setPreferenceStore(KNIMEUIPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		super.dispose();
	}
}
