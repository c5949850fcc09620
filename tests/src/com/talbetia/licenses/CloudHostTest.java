/*
 * Checks the AWS and Azure host identifiers against a CloudMetadataStandIn started on a free port.
 * That server reports this host's first IPv4 address, and both the AWS endpoint override and the
 * Azure metadata property point at it. startMetadataService saves both properties and
 * stopMetadataService restores them, so later test classes in the same JVM see their earlier
 * values. Every path that redirects a property points it back at the shared static server in a
 * finally block.
 */
package com.talbetia.licenses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.servers.CloudMetadataStandIn;

/**
 * AWS and Azure host binding against the local metadata stand-in. The AWS SDK caches the
 * instance ID and private IP once it has read them, so all AWS checks share one server and the failing cases use
 * keys that do not fit its values; the unreachable case runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudHostTest {

    /**
     * The AWS SDK reads this property as the base address of its instance metadata service.
     */
    private static final String AWS = "com.amazonaws.sdk.ec2MetadataServiceEndpointOverride";

    /**
     * Set to the same address as the AWS property, so one server answers both clouds.
     */
    private static final String AZURE = "com.talbetia.azure.metadata";

    /**
     * The AWS tests bind to its suffix 5f67890, which matches, and to its prefix i-0a1b2c3d, which
     * must not.
     */
    private static final String INSTANCE_ID = "i-0a1b2c3d4e5f67890";

    private static final String VM_ID = "6f1c2d3e-0000-4000-8000-123456789abc";

    /**
     * The server reports this address as the VM's own, so the Azure VM-ID check finds it among the
     * local addresses.
     */
    private static String ip;

    /**
     * Null when the property was unset; restore then clears it instead of setting it.
     */
    private static String oldAws;

    private static String oldAzure;

    private static CloudMetadataStandIn server;

    @BeforeAll
    static void startMetadataService() throws Exception {
        // Saved first, so the restore in stopMetadataService works even when the assumption below
        // skips the class.
        oldAws = System.getProperty(AWS);
        oldAzure = System.getProperty(AZURE);
        ip = SampleLicenses.hostIPv4();
        // Without an IPv4 address there is nothing for the server to report, so the class is
        // skipped rather than failed.
        assumeTrue(ip != null, "this host has no IPv4 address");
        server = new CloudMetadataStandIn(ip, INSTANCE_ID, List.of("code-one", "code-two"), VM_ID, "knime", "small");
        // Port 0 lets the system pick a free port; the resulting address is the base both
        // properties get.
        server.start(0);
        point(server.getAddress().toString());
    }

    @AfterAll
    static void stopMetadataService() {
        // Null when the assumption aborted the class before the server was made.
        if (server != null) {
            server.stop();
        }
        restore(AWS, oldAws);
        restore(AZURE, oldAzure);
    }

    private static void point(final String base) {
        System.setProperty(AWS, base);
        System.setProperty(AZURE, base);
    }

    private static void restore(final String key, final String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Redirects only the Azure property to a second server for one check. The finally block stops
     * that server and points Azure back at the shared one, so later tests are unaffected even if
     * the check throws.
     */
    private static boolean checkAgainst(final CloudMetadataStandIn other, final HostIdentifier id) throws Exception {
        other.start(0);
        try {
            System.setProperty(AZURE, other.getAddress().toString());
            return id.checkHost();
        } finally {
            other.stop();
            System.setProperty(AZURE, server.getAddress().toString());
        }
    }

    @Test
    @Order(1)
    void unreachableMetadataServiceFailsEveryCheck() throws Exception {
        final int closedPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // metadata requests are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Order 1 runs this before any AWS value has been read and cached, so the SDK really tries
        // the closed port.
        point("http://127.0.0.1:" + closedPort);
        try {
            assertFalse(HostAWSInstanceIDs.FACTORY.create(INSTANCE_ID).checkHost());
            assertFalse(HostAWSProductCodes.FACTORY.create("code-one").checkHost());
            assertFalse(HostAzureVmIds.FACTORY.create(VM_ID).checkHost());
            assertFalse(HostAzureSku.FACTORY.create("small").checkHost());
        } finally {
            point(server.getAddress().toString());
        }
    }

    @Test
    @Order(2)
    void cliReportsAnAwsBoundLicenceAsLicensedForThisHost(@TempDir final Path dir) throws Exception {
        // Bound by the suffix 5f67890 of INSTANCE_ID; the command line must report the host line
        // as licensed.
        final License lic = License.builder(LicenseTypes.ServerLarge, "ACME", "Jane")
            .allowedHostIdentifier(HostAWSInstanceIDs.FACTORY.create("5f67890")).build(SampleLicenses.signer());
        assertTrue(SampleLicenses.cli(SampleLicenses.write(dir, "aws.xml", lic))
            .contains("... is licensed for this host"));
    }

    @Test
    @Order(3)
    void awsInstanceIdMatchesBySuffixAndProductCodeExactly() {
        // A list passes if any entry matches: 5f67890 ends INSTANCE_ID, but i-0a1b2c3d only starts
        // it. Product codes need an equal entry, so code, a prefix of both served codes, fails.
        assertTrue(HostAWSInstanceIDs.FACTORY.create("i-other, 5f67890").checkHost());
        assertFalse(HostAWSInstanceIDs.FACTORY.create("i-0a1b2c3d").checkHost());
        assertTrue(HostAWSProductCodes.FACTORY.create("code-x, code-two").checkHost());
        assertFalse(HostAWSProductCodes.FACTORY.create("code").checkHost());
    }

    @Test
    @Order(4)
    void azureVmIdMustMatchAndTheVmMustOwnALocalAddress() throws Exception {
        assertTrue(HostAzureVmIds.FACTORY.create(VM_ID).checkHost());
        assertFalse(HostAzureVmIds.FACTORY.create("6f1c2d3e").checkHost());
        // Same VM ID, but the address lies in a /24 this host does not own, so only the address
        // can make the check fail.
        final CloudMetadataStandIn elsewhere = new CloudMetadataStandIn(SampleLicenses.foreignIPv4(), INSTANCE_ID,
            List.of(), VM_ID, "knime", "small");
        assertFalse(checkAgainst(elsewhere, HostAzureVmIds.FACTORY.create(VM_ID)));
    }

    @Test
    @Order(5)
    void azureSkuMustMatchAndComeFromThePublisher() throws Exception {
        // small is the served SKU; the other server also serves small under another publisher, so
        // only the publisher fails there.
        assertTrue(HostAzureSku.FACTORY.create("large, small").checkHost());
        assertFalse(HostAzureSku.FACTORY.create("large").checkHost());
        final CloudMetadataStandIn otherPublisher = new CloudMetadataStandIn(ip, INSTANCE_ID, List.of(), VM_ID,
            "someone-else", "small");
        assertFalse(checkAgainst(otherPublisher, HostAzureSku.FACTORY.create("small")));
    }
}
