/*
 * Menu action that asks the default license store to purge invalid user licenses and shows an
 * error dialog and logs if that throws an IOException.
 */
package com.talbetia.licenses.internal.view;

import com.talbetia.licenses.LicenseStore;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.core.node.NodeLogger;

/**
 * Action for purging invalid user licenses from the default license store.
 */
class PurgeInvalidLicensesAction extends Action {

    /**
     * Creates a new action.
     */
    public PurgeInvalidLicensesAction() {
        super("Purge invalid licenses");
        setToolTipText("Removes all invalid user licenses");
    }

    @Override
    public String getId() {
        return LicenseStoreView.class.getName() + ".purge-invalid";
    }

    @Override
    public void run() {
        try {
            LicenseStore.getDefaultStore().purgeInvalidUserLicenses();
        } catch (IOException ex) {
            // Only IOException is caught here; the message appears in a dialog with no parent
            // shell and is logged with the exception.
            String message = "I/O error while removing invalid licenses: " + ex.getMessage();
            MessageDialog.openError(null, "Error", message);
            NodeLogger.getLogger(getClass()).error(message, ex);
        }
    }
}
