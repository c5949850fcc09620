package com.talbetia.licenses.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;

/**
 * BundleActivator implementation for the Licenses plug-in. This implementation ensures that created Jobs are properly
 * canceled at shutdown and have terminated before the plug-in is finished.
 */
public class LicenseActivator extends Plugin {

    @Override
    public void stop(final BundleContext context) throws Exception {
        IJobManager jobMan = Job.getJobManager();

        // Jobs in the family named by this bundle's symbolic name are cancelled first, so the join
        // waits only for them to stop.
        jobMan.cancel(context.getBundle().getSymbolicName());

        jobMan.join(context.getBundle().getSymbolicName(), null);

    }

}
