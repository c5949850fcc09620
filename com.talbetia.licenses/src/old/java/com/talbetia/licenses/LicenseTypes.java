package com.talbetia.licenses;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The different kinds of licenses.
 *
 *
 */
public enum LicenseTypes {
	/**
	 * KNIME Analytics Platform Local Automation.
	 * @deprecated
	 */
	@Deprecated
	LocalAutomation("KNIME Local Automation", LicenseFeatures.ReportBatchExecutor, LicenseFeatures.AdvancedBatchExecutor,
			LicenseFeatures.WorkflowLinking,			
			LicenseFeatures.CallLocalWorkflow),

	/**
	 * KNIME Analytics platform with all "high-level" features.
	 */
	PersonalProductivity("KNIME Personal Productivity", LocalAutomation, LicenseFeatures.MetanodeRepository,
			LicenseFeatures.LinkedMetanodes, LicenseFeatures.MetanodeUpdate, LicenseFeatures.DisableTipsAndTricks,
			LicenseFeatures.WorkflowDiff, LicenseFeatures.CustomWorkflowCoach),

	/**
	 * Same as PersonalProductivity but includes some other features, e.g. encrypted metanodes and client branding.
	 */
	PartnerProductivity("KNIME Partner Productivity", PersonalProductivity, LicenseFeatures.EncryptedMetanodes,
			LicenseFeatures.LockedNodes, LicenseFeatures.CustomNodeRepository, LicenseFeatures.DisableTipsAndTricks,
                        LicenseFeatures.ClientBranding),

	/**
	 * KNIME Analytics Platform extension for the TeamSpace, including all PersonalProductivity features.
	 */
	TeamSpace("KNIME TeamSpace", PersonalProductivity, LicenseFeatures.TeamSpace,
			LicenseFeatures.ReportBatchExecutor, LicenseFeatures.CustomNodeRepository),

	/**
	 * Same as {@link #TeamSpace}.
	 * @deprecated
	 */
	@Deprecated 
	Teamspace("Team Space", TeamSpace),

	/**
	 * KNIME Server with remote and scheduled execution.
	 */
	ServerLite("KNIME Server Lite", LicenseFeatures.Server, LicenseFeatures.RemoteExecution,
			LicenseFeatures.ScheduledExecution),

	/**
	 * KNIME Server Lite together with the WebPortal.
	 */
	WebportalLite("KNIME WebPortal Lite", ServerLite, LicenseFeatures.WebPortal),

	/**
	 * Server license
	 */
	Server("KNIME Server", WebportalLite, LicenseFeatures.AdvancedUserAuthentication, LicenseFeatures.WebServices,
			LicenseFeatures.Versioning, LicenseFeatures.EncryptedMetanodes),

	/**
	 * Licenses for KNIME Enterprise Server
	 * @deprecated
	 */
	@Deprecated
	EnterpriseServer ("Enterprise Server", Server),

	/**
	 * Extension for executing workflows on SGE cluster.
	 */
	SGECluster("SGE Cluster Extension",
                LicenseFeatures.DisableTipsAndTricks, LicenseFeatures.ClusterExecution),

	/**
	 * KNIME Analytics Platform extension for big data management and analysis on Hive and Impala.
	 *
	 * @deprecated
	 */
	@Deprecated
	BigDataExtension("KNIME Big Data Extensions", LicenseFeatures.HiveConnector, LicenseFeatures.ImpalaConnector, LicenseFeatures.HDFSFileHandling),

	/**
	 * KNIME Analytics Platform extension for big data processing on Hive and Impala.
	 */
	BigDataConnectors("KNIME Big Data Connectors", LicenseFeatures.HiveConnector, LicenseFeatures.ImpalaConnector, LicenseFeatures.HDFSFileHandling),

	/**
 	 * KNIME Analytics Platform extension for distributed execution of Spark jobs.
 	 * @deprecated
 	 */
 	@Deprecated
 	BigDataSparkExecutor("KNIME Big Data Executor for Spark", LicenseFeatures.SparkExecutor,
 	                     LicenseFeatures.PMMLBasicCompilation),

	/**
	 * KNIME Analytics Platform extension for distributed execution of Spark jobs.
	 */
	SparkExecutor("KNIME Spark Executor", LicenseFeatures.SparkExecutor,
	                     LicenseFeatures.PMMLBasicCompilation),

	/**
	 * KNIME Analytics Platform PMML compilation (Jar) Reader/Writer.
	 */
	KNIMEPMMLCompilationIO("KNIME PMML Compilation (Jar) Reader/Writer", LicenseFeatures.PMMLBasicCompilation, LicenseFeatures.PMMLCompilationIO),

	/**
	 * KNIME Analytics Platform PMML compilation Web Service Deployment.
	 */
	KNIMEPMMLCompilationWebService("KNIME PMML Compilation Web Service Deployment",
			                       LicenseFeatures.PMMLBasicCompilation, LicenseFeatures.PMMLCompilationWebService);

	private final String m_description;

	private final Set<LicenseFeatures> m_enabledFeatures = new HashSet<>();

	private LicenseTypes(final String description, final LicenseFeatures... enabledFeatures) {
		m_description = description;
		for (LicenseFeatures lf : enabledFeatures) {
			m_enabledFeatures.add(lf);
		}
	}

	private LicenseTypes(final String description, final LicenseTypes includedFeatures, final LicenseFeatures... enabledFeatures) {
		this(description, enabledFeatures);
		// add all the features enabled by the included license
		for (LicenseFeatures lf : includedFeatures.m_enabledFeatures) {
			m_enabledFeatures.add(lf);
		}
	}

	@Override
	public String toString() {
		return m_description;
	}

	/**
	 *
	 * @return the {@link LicenseFeatures} enabled by the license.
	 */
	public Set<LicenseFeatures> getFeatures() {
		return Collections.unmodifiableSet(m_enabledFeatures);
	}

	/**
	 *
	 * @param name the name of the license type ({@link #toString}).
	 * @return the {@link LicenseTypes} with the given name.
	 * @throws IllegalArgumentException If no matching {@link LicenseTypes} for the given name exists.
	 */
	public static LicenseTypes fromName(final String name) throws IllegalArgumentException {
		return Stream.of(LicenseTypes.values())
				.filter(l -> l.toString().equals(name))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown license type: " + name));
	}
}
