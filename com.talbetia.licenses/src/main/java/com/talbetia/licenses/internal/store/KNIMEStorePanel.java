/*
 * Provides an embeddable two-column panel in which the user edits the store login and password and
 * starts a license check. The fields are filled from the configuration-scope preference node, and
 * the password is decrypted with the shared password encrypter. The panel registers itself on that
 * node, so later changes, such as those the preference page saves, appear at once. The button
 * schedules a FetchLicensesJob with whatever the fields hold at that moment and passes the panel
 * as the parent, so the result is shown in a dialog.
 */
package com.talbetia.licenses.internal.store;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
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
import org.knime.core.util.crypto.IEncrypter;

class KNIMEStorePanel extends Composite implements IEclipsePreferences.IPreferenceChangeListener {

    /**
     * Comes from the same factory as the preference page's encrypter, so the password that page
     * stores can be decrypted here.
     */
    private final IEncrypter m_encrypter = KNIMEStorePreferences.createPasswordEncrypter();

    private final IEclipsePreferences m_preferences =
        ConfigurationScope.INSTANCE.getNode("com.talbetia.licenses");

    private Text m_storeLogin;
    private Text m_storePassword;
    private Button m_checkForLicenses;

    KNIMEStorePanel(final Composite parent) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        createStoreLoginFields(this);
        createCheckForLicensesButton(this);

        m_preferences.addPreferenceChangeListener(this);
    }

    @Override
    public void dispose() {
        // Removing the listener before disposal keeps the preference node from calling
        // preferenceChange on widgets that no longer exist.
        m_preferences.removePreferenceChangeListener(this);
        super.dispose();
    }

    private void createStoreLoginFields(final Composite parent) {
        Label loginLabel = new Label(parent, SWT.NONE);
        loginLabel.setText("KNIME Store &login");
        // Focus that reaches the label, for example through its mnemonic, is passed on to the
        // login field.
        loginLabel.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
            @Override
            public void focusGained(final FocusEvent e) {
                m_storeLogin.setFocus();
            }
        });
        m_storeLogin = new Text(parent, SWT.BORDER | SWT.SINGLE);
        m_storeLogin.setText(m_preferences.get(KNIMEStorePreferences.STORE_LOGIN, ""));
        m_storeLogin.setToolTipText("Enter your KNIME Store/Forum login name here");
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.minimumWidth = 200;
        m_storeLogin.setLayoutData(gd);

        Label passwordLabel = new Label(parent, SWT.NONE);
        passwordLabel.setText("KNIME Store &password");
        passwordLabel.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(final FocusEvent e) {
            }
            @Override
            public void focusGained(final FocusEvent e) {
                m_storePassword.setFocus();
            }
        });
        String password;
        try {
            // A stored value that cannot be decrypted leaves the field empty instead of making the
            // panel fail.
            password = m_encrypter.decrypt(m_preferences.get(KNIMEStorePreferences.STORE_PASSWORD, ""));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException
                | IOException ex) {
            password = "";
        }
        m_storePassword = new Text(parent, SWT.BORDER | SWT.SINGLE);
        m_storePassword.setText(password);
        m_storePassword.setToolTipText("Enter your KNIME Store/Forum password here");
        m_storePassword.setLayoutData(gd);
        m_storePassword.setEchoChar('*');
    }

    private void createCheckForLicensesButton(final Composite parent) {
        m_checkForLicenses = new Button(parent, SWT.PUSH);
        m_checkForLicenses.setText("Check for &new licenses");
        GridData layoutData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        layoutData.horizontalSpan = 2;
        m_checkForLicenses.setLayoutData(layoutData);
        m_checkForLicenses.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The job gets the current field text, so unsaved edits are used for the check.
                // Because the panel is passed as the parent, the job is user-visible and shows its
                // result dialog.
                new FetchLicensesJob(m_storeLogin.getText(), m_storePassword.getText(), parent).schedule();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent evt) {
        // Only the login and password keys are handled; a removed key arrives with a null new
        // value and clears the field.
        if (KNIMEStorePreferences.STORE_LOGIN.equals(evt.getKey())) {
            m_storeLogin.setText(Objects.toString(evt.getNewValue(), ""));
        } else if (KNIMEStorePreferences.STORE_PASSWORD.equals(evt.getKey())) {
            try {
                // A value that fails to decrypt also clears the field, so a password from a
                // different encrypter never shows up in encrypted form.
                m_storePassword.setText(evt.getNewValue() == null ? "" : m_encrypter.decrypt((String)evt.getNewValue()));
            } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException
                    | IOException ex) {
                m_storePassword.setText("");
            }
        }
    }
}
