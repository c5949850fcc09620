/*
 * Offers the store as a license source named "KNIME Store", whose view content is a new
 * KNIMEStorePanel created under the given parent.
 */
package com.talbetia.licenses.internal.store;

import com.talbetia.licenses.LicenseSourceProvider;

import org.eclipse.swt.widgets.Composite;

public class KNIMEStoreSourceProvider implements LicenseSourceProvider {

    @Override
    public Composite createLicenseViewComposite(final Composite parent) {
        return new KNIMEStorePanel(parent);
    }

    @Override
    public String getName() {
        return "KNIME Store";
    }
}
