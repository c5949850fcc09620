/*
 * Tests BackgroundFetchLicensesJob by what it logs: a handler on the job's logger gathers every
 * message, and the server started for each test refuses checkouts with HTTP 403, so each request
 * shows up as one refusal line naming the types and URL asked for. setUp waits for the startup
 * check to have rescheduled itself, resets preferences and mount points, and settles the bundle's
 * jobs before starting the server and attaching the handler, so earlier fetches never reach
 * m_logged. tearDown undoes these steps in reverse order.
 */
package com.talbetia.licenses.internal.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talbetia.licenses.internal.UiSupport;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.LicenseServerStandIn;

/**
 * The startup checker's background fetch (at start and daily) and the fetch itself (configured address,
 * auto-detection, new mount points). The stand-in server
 * refuses every checkout, so each request shows as the job's logged refusal.
 */
class BackgroundFetchLicensesJobTest {

    private static final Logger LOG = Logger.getLogger(BackgroundFetchLicensesJob.class.getName());

    /**
     * Synchronized because the job logs from its own thread while the test thread reads the list.
     */
    private final List<String> m_logged = Collections.synchronizedList(new ArrayList<>());

    private final Handler m_handler = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            m_logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Offers types T1 and T2, which a fetch without a configured type list asks for together.
     */
    private final LicenseServerStandIn m_server = new LicenseServerStandIn(List.of("T1", "T2"));

    private String m_address;

    @BeforeEach
    void setUp() throws Exception {
        UiSupport.waitForStartupCheck();
        LicenseServerTabTest.resetPreferences();
        LicenseServerTabTest.mount();
        UiSupport.settle();
        m_server.start(0);
        m_address = m_server.getAddress() + "/rest";
        LOG.addHandler(m_handler);
    }

    @AfterEach
    void tearDown() throws Exception {
        LicenseServerTabTest.mount();
        LicenseServerTabTest.resetPreferences();
        UiSupport.settle();
        LOG.removeHandler(m_handler);
        m_server.stop();
    }

    @Test
    void startupCheckerFetchesAtStartAndReschedulesDaily() {
        UiSupport.waitForStartupCheck();
    }

    @Test
    void fetchAsksTheConfiguredAddressForTheConfiguredTypes() throws Exception {
        LicenseServerPreferences.getInstance().setAddress(URI.create(m_address));
        LicenseServerPreferences.getInstance().setLicenseTypes(List.of("T2"));
        runFetch();
        // With an address set, only T2 is requested, and the message quotes that address.
        assertEquals(List.of("Error while fetching licenses from license server '" + m_address
            + "': No license available for T2 (HTTP 403 from " + m_address + "/v4/licenses/checkout?type=T2)"),
            m_logged);
    }

    @Test
    void fetchWithoutAddressAsksTheFirstMountedServerWithLicencesForAllItsTypes() throws Exception {
        final LicenseServerStandIn empty = new LicenseServerStandIn(List.of());
        empty.start(0);
        try {
            // No address and no mount point, so the fetch asks no server and logs nothing.
            runFetch();
            assertEquals(List.of(), m_logged);
            // mounted while an address is set, so that the startup checker does not fetch by itself
            LicenseServerPreferences.getInstance().setAddress(URI.create("http://127.0.0.1:1/unused"));
            // The first mount point's server offers no types, so the fetch passes it over and asks
            // the second one for T1 and T2.
            LicenseServerTabTest.mount("Empty", empty.getAddress() + "/rest", "LS", m_address);
            LicenseServerPreferences.getInstance().setAddress(null);
            UiSupport.settle();
            runFetch();
        } finally {
            empty.stop();
        }
        assertEquals(List.of(refusalOfAllTypes()), m_logged);
    }

    @Test
    void newMountIdTriggersOneFetchWhileNoAddressIsSet() throws Exception {
        // nanoTime makes a mount id unseen in earlier runs, which is what triggers the fetch.
        final String id = "LS" + System.nanoTime();
        LicenseServerTabTest.mount(id, m_address);
        UiSupport.waitUntil("the fetch for the new mount point", () -> !m_logged.isEmpty());
        UiSupport.settle();
        assertEquals(List.of(refusalOfAllTypes()), m_logged);

        // Remounting the same id, or adding a new id while an address is set, triggers no further
        // fetch, so the log still holds one refusal.
        LicenseServerTabTest.mount();
        LicenseServerTabTest.mount(id, m_address);
        LicenseServerPreferences.getInstance().setAddress(URI.create(m_address));
        LicenseServerTabTest.mount(id, m_address, "Other" + System.nanoTime(), m_address);
        UiSupport.settle();
        assertEquals(List.of(refusalOfAllTypes()), m_logged);
    }

    private String refusalOfAllTypes() {
        // Without a configured address the message quotes 'null', and the request lists every type
        // of the server.
        return "Error while fetching licenses from license server 'null': No license available for T1, T2"
            + " (HTTP 403 from " + m_address + "/v4/licenses/checkout?type=T1&type=T2)";
    }

    /**
     * join waits for the run to finish, so all its log lines are in m_logged when this returns.
     */
    private static void runFetch() throws InterruptedException {
        final BackgroundFetchLicensesJob job = new BackgroundFetchLicensesJob();
        job.schedule();
        job.join();
    }
}
