/*
 * Provides the preference page for the store account: a checkbox that hides the tips window at
 * startup, plus the login and password fields. The checkbox is backed by the UI plugin's
 * preference store set in init. The credentials are backed by the configuration-scope node that
 * KNIMEStorePanel also reads and listens to. createContents builds the widgets from the stored
 * values, performDefaults resets them from the default scope, and performOk writes them back,
 * encrypting the password and flushing the node.
 */
package com.talbetia.licenses.internal.store;

import com.talbetia.licenses.LicenseFeatures;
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

public class KNIMEStorePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Built by the same factory as the panel's encrypter, since the panel decrypts the password
     * that this page writes.
     */
    private final IEncrypter m_encrypter = KNIMEStorePreferences.createPasswordEncrypter();
    private final IEclipsePreferences m_licensePreferences =
        ConfigurationScope.INSTANCE.getNode("com.talbetia.licenses");

    private Button m_tipsAndTricksButton;
    private Text m_storeLogin;
    private Text m_storePassword;

    /**
     *{@inheritDoc}
     */
    @Override
    protected Control createContents(final Composite parent) {
        // The page lays out its widgets in the two columns of one composite: a label in the first
        // column and a field in the second, with the checkbox spanning both.
        Composite panel = createComposite(parent);
        createTipsAndTricksPref(panel);
        createStoreLoginPref(panel);
        return panel;
    }

    public KNIMEStorePreferencePage() {
        super("KNIME Store", null);
        setDescription("Manage your KNIME Store account.");
    }

    private void createTipsAndTricksPref(final Composite parent) {
        // Only a null result from checkLicense makes the checkbox visible and lets it show the
        // stored preference.
        String licenseCheckMessage = LicenseStore.getDefaultStore().checkLicense(LicenseFeatures.DisableTipsAndTricks);
        m_tipsAndTricksButton = new Button(parent, SWT.CHECK);
        m_tipsAndTricksButton.setText("&Hide Tips&&Tricks window on startup");
        m_tipsAndTricksButton.setSelection(
            licenseCheckMessage == null && getPreferenceStore().getBoolean("knime.hidetipsandtricks"));
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        m_tipsAndTricksButton.setLayoutData(gd);
        m_tipsAndTricksButton.setVisible(licenseCheckMessage == null);
    }

    private void createStoreLoginPref(final Composite parent) {
        Label loginLabel = new Label(parent, SWT.NONE);
        loginLabel.setText("KNIME Store &login");
        // Focus that reaches the label is forwarded to the login field.
        loginLabel.addFocusListener(new FocusListener() {
            @Override
    public void focusLost(final FocusEvent e) {
    // do nothing
            }
            @Override
    public void focusGained(final FocusEvent e) {
                m_storeLogin.setFocus();
            }
        });
        m_storeLogin = new Text(parent, SWT.BORDER | SWT.SINGLE);
        m_storeLogin.setText(m_licensePreferences.get(KNIMEStorePreferences.STORE_LOGIN, ""));
        m_storeLogin.setToolTipText("Enter your KNIME Store/Forum login name here");
        m_storeLogin.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label passwordLabel = new Label(parent, SWT.NONE);
        passwordLabel.setText("KNIME Store &password");
        passwordLabel.addFocusListener(new FocusListener() {
            @Override
    public void focusLost(final FocusEvent e) {
    // do nothing
            }
            @Override
    public void focusGained(final FocusEvent e) {
                m_storePassword.setFocus();
            }
        });
        String password;
        try {
            // A password that fails to decrypt leaves the field empty instead of aborting the
            // page.
            password = m_encrypter.decrypt(m_licensePreferences.get(KNIMEStorePreferences.STORE_PASSWORD, ""));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException
                | IOException ex) {
            password = "";
        }
        m_storePassword = new Text(parent, SWT.BORDER | SWT.SINGLE);
        m_storePassword.setText(password);
        m_storePassword.setToolTipText("Enter your KNIME Store/Forum password here");
        m_storePassword.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_storePassword.setEchoChar('*');
    }

    /**
     *
     * @param parent
     * @return composite
     */
    private Composite createComposite(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        return composite;
    }

    /** {@inheritDoc}  */
    @Override
    protected void performDefaults() {
        // Credential defaults come from the default scope of the same node, and missing defaults
        // give empty fields; nothing is stored until performOk runs.
        m_tipsAndTricksButton.setSelection(getPreferenceStore().getDefaultBoolean("knime.hidetipsandtricks"));
        IEclipsePreferences defaultLicensePreferences = DefaultScope.INSTANCE.getNode("com.talbetia.licenses");
        m_storeLogin.setText(defaultLicensePreferences.get(KNIMEStorePreferences.STORE_LOGIN, ""));
        m_storePassword.setText(defaultLicensePreferences.get(KNIMEStorePreferences.STORE_PASSWORD, ""));
        super.performDefaults();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performOk() {
        // The hidden checkbox still has a selection, so this preference is written in every case.
        getPreferenceStore().setValue("knime.hidetipsandtricks", m_tipsAndTricksButton.getSelection());
        // A put that changes the value fires a preference change event, which refreshes any open
        // KNIMEStorePanel.
        m_licensePreferences.put(KNIMEStorePreferences.STORE_LOGIN, m_storeLogin.getText());
        try {
            // If encryption fails, the error is logged and the stored password stays as it was,
            // while the login has already been saved.
            m_licensePreferences.put(KNIMEStorePreferences.STORE_PASSWORD, m_encrypter.encrypt(m_storePassword.getText()));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException ex) {
            NodeLogger.getLogger(this.getClass())
                .error("Could not decrypt password: " + ex.getMessage(), ex);
        }
        try {
            // Flushing persists the configuration node now; a failure is only logged, and the page
            // still returns the result of the superclass.
            m_licensePreferences.flush();
        } catch (BackingStoreException ex) {
            NodeLogger.getLogger(this.getClass())
                .error("Could not save license preferences: " + ex.getMessage(), ex);
        }
        return super.performOk();
    }

    /** {@inheritDoc} */
    @Override
    public void init(final IWorkbench workbench) {
        // The workbench calls init before createContents, so the store that
        // createTipsAndTricksPref reads is already set.
        setPreferenceStore(KNIMEUIPlugin.getDefault().getPreferenceStore());
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        super.dispose();
    }
}
