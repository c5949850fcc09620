/*
 * On bundle stop, cancels the Eclipse jobs in the family named by the bundle's symbolic name,
 * waits for them to finish, then lets the plugin stop.
 */
package com.talbetia.licenses.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;

public class LicenseActivator extends Plugin {
	
	 public void stop(BundleContext context) throws Exception {
		 IJobManager jobMan = Job.getJobManager();
		 jobMan.cancel(context.getBundle().getSymbolicName());
		 jobMan.join(context.getBundle().getSymbolicName(), null);
		 super.stop(context);
	 }

}
