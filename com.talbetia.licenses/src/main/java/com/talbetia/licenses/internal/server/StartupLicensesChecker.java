package com.talbetia.licenses.internal.server;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IStartup;
import org.knime.workbench.explorer.ExplorerMountTable;

/**
 * Checks for new licenses in the background at startup and then once a day. A check is also triggered when a new
 * mount point is added while no license server address is configured.
 */
public class StartupLicensesChecker implements IStartup, IPropertyChangeListener {

    private final Set<String> m_mountIDs;

    /**
     * Creates a new checker.
     */
    public StartupLicensesChecker() {
        m_mountIDs = new HashSet<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void earlyStartup() {
        Job job = new BackgroundFetchLicensesJob();
        // Reschedules the same job one day after each run ends, unless it was cancelled. A null
        // result counts as not cancelled. Added before the first run, which may end at once.
        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(final IJobChangeEvent event) {
                if (event.getResult() == null || event.getResult().getSeverity() != IStatus.CANCEL) {
                    job.schedule(Duration.ofDays(1).toMillis());
                }
            }
        });
        job.schedule();
        // Mount IDs present at startup are recorded so that only later mounts trigger a check.
        m_mountIDs.addAll(ExplorerMountTable.getMountedContent().keySet());
        ExplorerMountTable.addPropertyChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Checks only while no server address is configured, for a non-null mount ID not seen
        // before. The ID is then recorded so repeated events do not fetch again.
        if (!LicenseServerPreferences.getInstance().getAddress().isPresent() && event.getNewValue() != null
            && !m_mountIDs.contains(event.getNewValue())) {
            new BackgroundFetchLicensesJob().schedule();
            m_mountIDs.add((String)event.getNewValue());
        }
    }

}
