/*
 * Runs the licence code inside the platform. The store provider reads a static licence directory,
 * set through com.talbetia.licensedir, together with the user directory under the configuration
 * location. A licence is bound to this installation's instance ID, and LicenseActivator.stop
 * cancels the bundle's jobs. The first test changes that property and writes into the real user
 * directory, and restores both in finally. The activator test hands stop a proxied context whose
 * bundle has a symbolic name unique to the run.
 */
package com.talbetia.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.util.KNIMEJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.talbetia.licenses.internal.LicenseActivator;
import com.talbetia.licenses.internal.LicenseStoreProviderImpl;

/** The start in the host (DS store provider, user and static directories, instance ID, activator). */
class HostStartTest {

    @Test
    void providerReadsTheLicenceDirAndPurgesExpiredUserLicences(@TempDir final Path staticDir) throws Exception {
        // Two calls must return the very same store instance.
        assertSame(LicenseStore.getDefaultStore(), LicenseStore.getDefaultStore());
        // The user directory the provider reads: com.talbetia.licenses under the platform's
        // configuration location.
        final Path userDir = Paths.get(Platform.getConfigurationLocation().getURL().getPath(), "com.talbetia.licenses");
        final License inStatic = SampleLicenses.forUser(LicenseTypes.TeamSpace, "static");
        SampleLicenses.write(staticDir, "static.xml", inStatic);
        // nanoTime in the name keeps this file apart from licences already in the user directory,
        // so cleanup deletes only this one.
        final Path expired = userDir.resolve("expired-" + System.nanoTime() + ".xml");
        final String old = System.getProperty("com.talbetia.licensedir");
        System.setProperty("com.talbetia.licensedir", staticDir.toString());
        try {
            Files.createDirectories(userDir);
            // Expired 31 days ago with no grace and the comment user: the provider must neither
            // list it nor keep its file.
            Files.writeString(expired, SampleLicenses.xml(SampleLicenses.expired(31, 0, "user")));
            // A new provider is made only after the property and both files are in place.
            final LicenseStore store = new LicenseStoreProviderImpl().getDefaultStore();
            assertTrue(store.stream().anyMatch(inStatic::equals), "static licence not read");
            assertTrue(store.stream().noneMatch(l -> "user".equals(l.getComment())));
            assertFalse(Files.exists(expired), "expired user licence not purged");
        } finally {
            // Also deleted here, so a run whose purge failed leaves no file behind.
            Files.deleteIfExists(expired);
            if (old == null) {
                System.clearProperty("com.talbetia.licensedir");
            } else {
                System.setProperty("com.talbetia.licensedir", old);
            }
        }
    }

    @Test
    void instanceIdServiceBindsALicenceToThisInstallation() throws Exception {
        final LicenseBuilder b = License.builder(LicenseTypes.TeamSpace, "ACME", "Jane");
        // The two licences come from one builder and differ only in knimeId, so the ID alone
        // decides the result.
        assertTrue(b.knimeId(KNIMEConstants.getKNIMEInstanceID()).build(SampleLicenses.signer()).checkInstanceID());
        assertFalse(b.knimeId("another-installation").build(SampleLicenses.signer()).checkInstanceID());
    }

    @Test
    void activatorStopCancelsAndJoinsTheBundlesJobs() throws Exception {
        // a family of its own, so that the bundle's real jobs (e.g. the startup checker's) are left alone
        final String family = "com.talbetia.licenses.test" + System.nanoTime();
        final ClassLoader loader = getClass().getClassLoader();
        // Every method of both proxies returns null except getSymbolicName and getBundle, which
        // supply the unique family and the bundle.
        final Bundle bundle = (Bundle)Proxy.newProxyInstance(loader, new Class<?>[]{Bundle.class},
            (proxy, method, args) -> "getSymbolicName".equals(method.getName()) ? family : null);
        final BundleContext context = (BundleContext)Proxy.newProxyInstance(loader,
            new Class<?>[]{BundleContext.class},
            (proxy, method, args) -> "getBundle".equals(method.getName()) ? bundle : null);
        final CountDownLatch running = new CountDownLatch(1);
        final Job job = new KNIMEJob("spins until cancelled", bundle) {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                // Counted down inside run, so the await below proves the job is running before
                // stop is called.
                running.countDown();
                // The 10 s limit keeps the job from spinning forever if stop never cancels it; it
                // then ends with OK instead of CANCEL.
                final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                while (!monitor.isCanceled() && System.nanoTime() < end) {
                    Thread.onSpinWait();
                }
                return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
            }
        };
        job.schedule();
        assertTrue(running.await(10, TimeUnit.SECONDS));
        new LicenseActivator().stop(context);
        // Checked right after stop returns, without waiting: NONE shows that stop also joined the
        // job, not only cancelled it.
        assertEquals(Job.NONE, job.getState());
        assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
    }
}
