/* Stand-in for the host platform's UI plug-in (not the real product): only its preference store. */
package org.knime.workbench.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Gives access to the UI preferences, kept in the instance-scope node {@value #PREF_NODE}.
 */
public final class KNIMEUIPlugin {

    /** Name of the instance-scope preference node behind the store. */
    public static final String PREF_NODE = "org.knime.workbench.ui";

    private static final KNIMEUIPlugin INSTANCE = new KNIMEUIPlugin();

    private IPreferenceStore m_store;

    private KNIMEUIPlugin() {
    }

    /** @return the only instance */
    public static KNIMEUIPlugin getDefault() {
        return INSTANCE;
    }

    /** @return the store, made on the first call; it is saved when a preference dialog's OK saves its pages */
    public synchronized IPreferenceStore getPreferenceStore() {
        if (m_store == null) {
            m_store = new ScopedPreferenceStore(InstanceScope.INSTANCE, PREF_NODE);
        }
        return m_store;
    }
}
