/*
 * Opens the store preference page in the workbench preference dialog, edits its login and password
 * fields and presses OK or Restore Defaults. It then checks the configuration-scope node, the UI
 * plugin's tips setting and the store tab from StoreTabTest. remember saves the stored login and
 * password before each test. restore closes any dialog still open, writes those values back and
 * flushes, so credentials set here do not reach other tests or the store tab.
 */
package com.talbetia.licenses.internal.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talbetia.licenses.internal.UiSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.knime.core.util.crypto.IEncrypter;
import org.knime.workbench.ui.KNIMEUIPlugin;

/** The store preference page, and the store tab that follows it. */
class StorePreferencePageTest {

    private static final String PAGE_ID = "com.talbetia.licenses.internal.store.KNIMEStorePreferencePage";

    private static final String HIDE_TIPS = "knime.hidetipsandtricks";

    /**
     * Configuration-scope node holding the login in plain text and the password encrypted.
     */
    private final IEclipsePreferences m_node = ConfigurationScope.INSTANCE.getNode("com.talbetia.licenses");

    /**
     * The same encrypter the preferences class creates, so tests can encrypt a seeded password and
     * decrypt what the page saved.
     */
    private final IEncrypter m_encrypter = KNIMEStorePreferences.createPasswordEncrypter();

    private final IPreferenceStore m_uiStore = KNIMEUIPlugin.getDefault().getPreferenceStore();

    /**
     * Values from before each test, "" when the key was absent, restored afterwards.
     */
    private String m_oldLogin;

    private String m_oldPassword;

    private PreferenceDialog m_dialog;

    @BeforeEach
    void remember() {
        m_oldLogin = m_node.get(KNIMEStorePreferences.STORE_LOGIN, "");
        m_oldPassword = m_node.get(KNIMEStorePreferences.STORE_PASSWORD, "");
    }

    @AfterEach
    void restore() throws Exception {
        // The dialog is null if a test failed before opening it, and has no shell once OK has
        // closed it; only a dialog still open is closed.
        if (m_dialog != null && m_dialog.getShell() != null) {
            m_dialog.close();
        }
        m_node.put(KNIMEStorePreferences.STORE_LOGIN, m_oldLogin);
        m_node.put(KNIMEStorePreferences.STORE_PASSWORD, m_oldPassword);
        m_node.flush();
        m_uiStore.setToDefault(HIDE_TIPS);
    }

    @Test
    void okSavesLoginAndEncryptedPasswordAndTheStoreTabFollows() throws Exception {
        // Tips are hidden beforehand; the page's check box is invisible and unselected, and after
        // OK the setting is false, so OK writes the box's value back.
        m_uiStore.setValue(HIDE_TIPS, true);
        final Control page = open();
        final Button tips = UiSupport.find(page, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0)
            .findFirst().get();
        assertFalse(tips.getVisible());
        assertFalse(tips.getSelection());
        final List<Text> fields = UiSupport.find(page, Text.class);
        fields.get(0).setText("alice");
        fields.get(1).setText("s3cret");

        ok();

        assertEquals("alice", m_node.get(KNIMEStorePreferences.STORE_LOGIN, null));
        final String stored = m_node.get(KNIMEStorePreferences.STORE_PASSWORD, null);
        // The stored password differs from what was typed yet decrypts to it, so it is saved
        // encrypted.
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", m_encrypter.decrypt(stored));
        assertFalse(m_uiStore.getBoolean(HIDE_TIPS));
        // The store tab shows the saved login and password once the dialog closes.
        assertEquals(List.of("alice", "s3cret"), texts(StoreTabTest.storePanel()));
    }

    @Test
    void restoreDefaultsEmptiesTheFieldsAndOnlyOkSavesThem() throws Exception {
        m_node.put(KNIMEStorePreferences.STORE_LOGIN, "bob");
        m_node.put(KNIMEStorePreferences.STORE_PASSWORD, m_encrypter.encrypt("pw"));
        final Control page = open();
        assertEquals(List.of("bob", "pw"), texts(page));

        // Restore Defaults only empties the fields; the node keeps the old login until OK is
        // pressed.
        UiSupport.click(UiSupport.button(page, "Restore Defaults"));

        assertEquals(List.of("", ""), texts(page));
        assertEquals("bob", m_node.get(KNIMEStorePreferences.STORE_LOGIN, null));
        ok();
        assertEquals("", m_node.get(KNIMEStorePreferences.STORE_LOGIN, null));
        // After OK the password entry is the encryption of an empty string, not a missing key.
        assertEquals("", m_encrypter.decrypt(m_node.get(KNIMEStorePreferences.STORE_PASSWORD, null)));
        assertEquals(List.of("", ""), texts(StoreTabTest.storePanel()));
    }

    /** Opens the workbench preference dialog on the page, as the Preferences menu item does. */
    private Control open() {
        m_dialog = PreferencesUtil.createPreferenceDialogOn(
            PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), PAGE_ID, new String[]{PAGE_ID}, null);
        // Without blocking, open returns at once, so the test can drive the dialog from the same
        // thread.
        m_dialog.setBlockOnOpen(false);
        m_dialog.open();
        return ((KNIMEStorePreferencePage)m_dialog.getSelectedPage()).getControl();
    }

    private void ok() {
        // The OK button is the one whose data equals IDialogConstants.OK_ID, the ID JFace dialogs
        // store on their buttons.
        UiSupport.click(UiSupport.find(m_dialog.getShell(), Button.class).stream()
            .filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get());
    }

    private static List<String> texts(final Control parent) {
        // Field texts in find order; tests take the first as login and the second as password.
        return UiSupport.find(parent, Text.class).stream().map(Text::getText).collect(Collectors.toList());
    }
}
