package com.talbetia.licenses.internal.server;

import com.talbetia.licenses.LicenseSourceProvider;

import org.eclipse.swt.widgets.Composite;

/**
 * Implementation of {@link LicenseSourceProvider} fetching licenses from a license server.
 */
public class LicenseServerSourceProvider implements LicenseSourceProvider {

    /** {@inheritDoc} */
    @Override
    public Composite createLicenseViewComposite(final Composite parent) {
        // Each call creates a new panel inside the given parent.
        return new LicenseServerPanel(parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "License Server";
    }

}
