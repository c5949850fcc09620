/* Stand-in for the host platform's job base class (not the real product). */
package org.knime.core.util;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * A job that belongs to the family named by a bundle's symbolic name, so that the bundle can cancel or join all
 * its jobs, e.g. when it stops.
 */
public abstract class KNIMEJob extends Job {

    private final String m_family;

    /**
     * @param name the job's name
     * @param bundle the bundle whose jobs this job belongs to, may be null (then it belongs to no family)
     */
    protected KNIMEJob(final String name, final Bundle bundle) {
        super(name);
        m_family = bundle == null ? null : bundle.getSymbolicName();
    }

    @Override
    public boolean belongsTo(final Object family) {
        return m_family != null && m_family.equals(family);
    }
}
