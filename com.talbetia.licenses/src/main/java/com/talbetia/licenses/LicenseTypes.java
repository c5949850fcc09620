package com.talbetia.licenses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * {@link Enum} containing all license types. A type may include the features of another type, i.e. the union of
 * enabled features in {@link LicenseTypes#PersonalProductivity} and {@link LicenseTypes#TeamSpace} results in
 * {@link LicenseTypes#TeamSpace}.
 *
 * Enum names are copied to the license XML file. They must be a string that can be used as an XML element and thus cannot
 * contain any special characters like whitespaces or periods.
 *
 */
public enum LicenseTypes {

    /**
     * Features of an included type are copied when the constant is constructed. A constant can
     * therefore include only types declared above it, because a later one would be an illegal
     * forward reference.
     */
    ServerSmall("KNIME Server Small", LicenseFeatures.Server, LicenseFeatures.Versioning),

    ServerMedium("KNIME Server Medium", ServerSmall, LicenseFeatures.PublicRest),

    /**
     * Enables the deprecated CoreTokenServer feature even though this type is not deprecated.
     */
    ServerLarge("KNIME Server Large", ServerMedium,
        LicenseFeatures.ServerManagedCustomizations,
        LicenseFeatures.AdvancedUserAuthentication,
        LicenseFeatures.BigDataInExecutor,
        LicenseFeatures.DistributedExecutors,
        LicenseFeatures.CoreTokenServer,
        LicenseFeatures.WorkflowAuthenticationTokens),

    @Deprecated
    LocalAutomation("KNIME Local Automation", LicenseFeatures.AdvancedBatchExecutor),

    @Deprecated
    PersonalProductivity("KNIME Personal Productivity",
        LocalAutomation,
        LicenseFeatures.DisableTipsAndTricks),

    /**
     * Includes PersonalProductivity and, through it, LocalAutomation. It therefore also enables
     * AdvancedBatchExecutor and DisableTipsAndTricks.
     */
    TeamSpace("KNIME TeamSpace",
        PersonalProductivity,
        LicenseFeatures.TeamSpace,
        LicenseFeatures.CustomNodeRepository),

    /**
     * DisableTipsAndTricks is already inherited from PersonalProductivity. Listing it again has no
     * effect in the set.
     */
    PartnerProductivity("KNIME Partner Productivity",
        PersonalProductivity,
        LicenseFeatures.EncryptedMetanodes,
        LicenseFeatures.LockedNodes,
        LicenseFeatures.CustomNodeRepository,
        LicenseFeatures.DisableTipsAndTricks,
        LicenseFeatures.ClientBranding),

    /**
     * Has the same features as TeamSpace, but its description differs, so fromName still tells
     * them apart. The enum names differ only in case.
     */
    @Deprecated
    Teamspace("Team Space", TeamSpace),

    @Deprecated
    ServerLite("KNIME Server Lite",
        LicenseFeatures.Server,
        LicenseFeatures.RemoteExecution,
        LicenseFeatures.ScheduledExecution),

    @Deprecated
    WebportalLite("KNIME WebPortal Lite",
        ServerLite,
        LicenseFeatures.WebPortal),

    /**
     * Chain: ServerLite, then WebportalLite, then Server. EnterpriseServer below adds nothing to
     * Server.
     */
    @Deprecated
    Server("KNIME Server",
        WebportalLite,
        LicenseFeatures.AdvancedUserAuthentication,
        LicenseFeatures.WebServices,
        LicenseFeatures.Versioning,
        LicenseFeatures.EncryptedMetanodes,
        LicenseFeatures.DistributedExecutors),

    @Deprecated
    EnterpriseServer("Enterprise Server",
        Server),

    /**
     * Start: stand-alone licenses & modules
     */
    SGECluster("SGE Cluster Extension",
        LicenseFeatures.DisableTipsAndTricks,
        LicenseFeatures.ClusterExecution),

    @Deprecated
    BigDataExtension("KNIME Big Data Extensions",
        LicenseFeatures.HiveConnector,
        LicenseFeatures.ImpalaConnector,
        LicenseFeatures.HDFSFileHandling),

    @Deprecated
    BigDataConnectors("KNIME Big Data Connectors",
         LicenseFeatures.HiveConnector,
         LicenseFeatures.ImpalaConnector,
         LicenseFeatures.HDFSFileHandling),

    @Deprecated
    BigDataSparkExecutor("KNIME Big Data Executor for Spark",
        LicenseFeatures.SparkExecutor,
        LicenseFeatures.PMMLBasicCompilation),

    @Deprecated
    SparkExecutor("KNIME Spark Executor",
            LicenseFeatures.SparkExecutor,
            LicenseFeatures.PMMLBasicCompilation),

    /**
     * Stand-alone types with no included type. Both enable PMMLBasicCompilation.
     */
    KNIMEPMMLCompilationIO("KNIME PMML Compilation (Jar) Reader/Writer",
        LicenseFeatures.PMMLBasicCompilation,
        LicenseFeatures.PMMLCompilationIO),

    KNIMEPMMLCompilationWebService("KNIME PMML Compilation Web Service Deployment",
        LicenseFeatures.PMMLBasicCompilation,
        LicenseFeatures.PMMLCompilationWebService),

    Executor("Distributed Executor", LicenseFeatures.Executor),

    Edge("KNIME Edge", LicenseFeatures.Edge);

    private final String m_description;

    /**
     * Each constant has its own set. It is filled only by the constructors and exposed read-only
     * through getFeatures.
     */
    private final Set<LicenseFeatures> m_enabledFeatures = EnumSet.noneOf(LicenseFeatures.class);

    /**
     * Creates a new license type.
     *
     * @param description a human readable description
     * @param enabledFeatures list of features that are enabled with this license type
     */
    private LicenseTypes(final String description, final LicenseFeatures... enabledFeatures) {
        m_description = description;
        for (final LicenseFeatures lf : enabledFeatures) {
            m_enabledFeatures.add(lf);
        }
    }

    /**
     *  Creates a new license type with a given description as well as with the union of the enabled features with the
     *  included type. E.g. see {@link #TeamSpace}
     *
     * @param description a human readable description
     * @param includedFeatures License type, from which the features should be inherited
     * @param enabledFeatures additional features that are enabled with this type.
     */
    private LicenseTypes(final String description, final LicenseTypes includedFeatures,
            final LicenseFeatures... enabledFeatures) {
        this(description, enabledFeatures);
        // Inherited features are added after the type's own features. Order does not matter in a
        // set, and duplicates collapse.
        for (final LicenseFeatures lf : includedFeatures.m_enabledFeatures) {
            m_enabledFeatures.add(lf);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return m_description;
    }

    /**
     * @return a set of features enabled in this license type.
     */
    public Set<LicenseFeatures> getFeatures() {
        return Collections.unmodifiableSet(m_enabledFeatures);
    }

    /**
     * Searches the enum for a value with the given string.
     *
     * @param name a name that is used in toString() to describe the enum value.
     * @return the enum value
     * @throws IllegalArgumentException if no value with the given string can be found.
     */
    public static LicenseTypes fromName(final String name) throws IllegalArgumentException {
        // Matches the description returned by toString, not the enum name. The match is exact and
        // case-sensitive. A null or unknown name throws instead of returning null.
        return Stream.of(LicenseTypes.values())
            .filter(l -> l.toString().equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown license type: " + name));
    }
}
