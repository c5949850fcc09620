/*
 * Menu action that asks the shared default license store to remove invalid user licenses. It keeps
 * no state of its own; LicenseStoreView adds it to its view menu. An I/O failure is shown to the
 * user in an error dialog and also logged together with the exception.
 */
package com.talbetia.licenses.view;

import com.talbetia.licenses.LicenseStore;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.core.node.NodeLogger;

/**
 * Action to purge all invalid user licenses.
 */
class PurgeInvalidLicensesAction extends Action {
    /**
     * Default constructor.
     */
    public PurgeInvalidLicensesAction() {
        super("Purge invalid licenses");
        setToolTipText("Removes all invalid user licenses");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        // The id is built from the view's class name, so it stays distinct from the other purge
        // and show-all actions.
        return LicenseStoreView.class.getName() + ".purge-invalid";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
        try {
            LicenseStore.getDefaultStore().purgeInvalidUserLicenses();
        } catch (IOException ex) {
            String message = "I/O error while removing invalid licenses: " + ex.getMessage();
            MessageDialog.openError(null, "Error", message);
            NodeLogger.getLogger(this.getClass()).error(message, ex);
        }
    }
}
