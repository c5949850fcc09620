package com.talbetia.licenses;

/**
 * {@link Enum} containing all feature-licensable features.
 *
 * Enum names are copied to the license XML file. They must be a string that can be used as an XML element and thus cannot
 * contain any special characters like whitespaces or periods.
 *
 */
public enum LicenseFeatures {

    /** Disables the Tips&amp;Tricks window. */
    DisableTipsAndTricks("Disable Tips&Tricks"),

    /** Locked nodes. */
    LockedNodes("Locked nodes"),

    /** Allows to encrypt metanodes. */
    EncryptedMetanodes("Encrypted metanodes"),

    /** Allows a custom node repository. */
    CustomNodeRepository("Custom node repository"),

    /** Allows to set branding options for the client. */
    ClientBranding("Client Branding"),

    /** Enables the advanced batch executor. */
    AdvancedBatchExecutor("Advanced Batch Execution"),

    /** Enables TeamSpace. */
    TeamSpace("TeamSpace"),

    /** Enables KNIME Server. */
    Server("Server"),

    /** Enables advanced user authentication. */
    AdvancedUserAuthentication("Advanced user authentication"),

    /** Enables "Remote execution". */
    @Deprecated
    RemoteExecution("Remote execution"),

    /** Enables "Scheduled execution". */
    @Deprecated
    ScheduledExecution("Scheduled execution"),

    /** Enables the WebPortal. */
    @Deprecated
    WebPortal("WebPortal"),

    /** Enables webservice access. */
    @Deprecated
    WebServices("Webservice access"),

    /** Workflow versioning. */
    Versioning("Workflow versioning"),

    /** Enables the public REST interface. */
    PublicRest("Public REST interface"),

    /** Enables server-managed customizations. */
    ServerManagedCustomizations("Server-managed customizations"),

    /**
     * Part of the ServerLarge license type.
     */
    BigDataInExecutor("Big Data extension in executor"),

    /** Core token server. */
    @Deprecated
    CoreTokenServer("Core token server"),

    /** Possibility to use distributed executors. */
    DistributedExecutors("Distributed executors"),

    /** Possibility to use cluster execution. */
    ClusterExecution("Cluster execution"),

    /** Enables the Hive Connector. */
    @Deprecated
    HiveConnector("Hive Connector"),

    /** Enables the Impala Connector. */
    @Deprecated
    ImpalaConnector("Impala Connector"),

    /** Enables HDFS file handling. */
    @Deprecated
    HDFSFileHandling("HDFS File Handling"),

    /** Enables the Spark Executor. */
    @Deprecated
    SparkExecutor("Spark Executor"),

    /**
     * Allows basic PMML compilation using KNIME nodes.
     */
    PMMLBasicCompilation("PMML Basic Compilation"),

    /**
     * Allows export of compiled PMML models in Java format.
     */
    PMMLCompilationIO("PMML Compiliation I/O"),

    /**
     * Allows deployment of compiled PMML models as KNIME web service.
     */
    PMMLCompilationWebService("PMML Compilation Web Service"),

    /**
     * Distributed executor.
     */
    Executor("Distributed Executor"),

    /** Allows token based workflow authentication. */
    WorkflowAuthenticationTokens("Workflow authentication tokens"),

    /** KNIME Edge */
    Edge("Edge");

    /**
     * This is the display name returned by toString. The XML file uses the enum constant's name
     * instead, so renaming a constant changes the element written for it. Deprecated constants
     * stay because license types still list them; ServerLarge, which is not deprecated, enables
     * CoreTokenServer.
     */
    private final String m_name;

    /**
     * Creates a new enum with a given cleartext name.
     *
     * @param name
     */
    private LicenseFeatures(final String name) {
        m_name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the display name, not name(). Display names contain spaces and '&', so they
        // cannot serve as XML element names.
        return m_name;
    }
}
