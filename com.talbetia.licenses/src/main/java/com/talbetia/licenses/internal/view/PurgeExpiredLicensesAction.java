/*
 * Menu action that calls purgeExpiredUserLicenses with 0 on the default license store and reports
 * any failure in an error dialog and in the log.
 */
package com.talbetia.licenses.internal.view;

import com.talbetia.licenses.LicenseStore;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.core.node.NodeLogger;

/**
 * Action for purging expired user licenses from the default license store.
 */
class PurgeExpiredLicensesAction extends Action {

    /**
     * Creates a new action.
     */
    public PurgeExpiredLicensesAction() {
        super("Purge expired licenses");
        setToolTipText("Removes all expired user licenses");
    }

    @Override
    public String getId() {
        // The id is built from the view class name, so it stays distinct from the view's other
        // action ids.
        return LicenseStoreView.class.getName() + ".purge-expired";
    }

    @Override
    public void run() {
        try {
            LicenseStore.getDefaultStore().purgeExpiredUserLicenses(0);
        } catch (IOException | XPathExpressionException | InvalidKeyException | NoSuchPaddingException
                        | IllegalBlockSizeException | BadPaddingException ex) {
            // IOException, XPath and cipher exceptions all share this message, which adds the
            // exception's own text; the dialog opens with no parent shell.
            String message = "I/O error while removing expired licenses: " + ex.getMessage();
            MessageDialog.openError(null, "Error", message);
            NodeLogger.getLogger(getClass()).error(message, ex);
        }
    }
}
