package com.talbetia.licenses;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface for extensions that are able to provide licenses.
 *
 */
public interface LicenseSourceProvider {

    /**
     * Creates the license viewers composite to show additional (e.g. error) information for the features.
     *
     * @param parent the parent composite
     * @return the license viewer composite or <code>null</code> if none is created
     */
    Composite createLicenseViewComposite(Composite parent);

    /**
     * Returns the name of the license source as it should be shown in the dialogs.
     *
     * @return the name of the license source as it should be shown in the dialogs.
     */
    String getName();
}
