/*
 * Holds the plugin's configuration as plain mutable properties, each starting at the default
 * assigned here, or at null where none is given. The class has no behaviour of its own.
 */
package com.syneria.obi.gradle

import com.syneria.common.Utils

/**
 * The OBIEE plugin extension for configuration properties.
 */
class ObiPluginExtension {

	String compatibility = "12.2.1.4"
	Boolean enableBuildGroups = true

	String middlewareHome
	String domainHome
	String serviceInstance
	String fmwInstance

	String adminUser
	String adminPassword
	String repositoryPassword

	// default to local host
	String adminHost = Utils.getHostname()
	/**
	 * The ports and the protocol are untyped, so a build may assign either a number or a string.
	 * The ports stay null until they are set.
	 */
	def adminPort
	/**
	 * This runs once for each extension instance when it is constructed, so both hosts take the
	 * machine's name at that moment.
	 */
	String biHost = Utils.getHostname()
	Boolean useBarArchive = true
	def biPort
	def presentationPort
	def protocol = "http"

	String testUser
	String testPassword
	def jenkinsAdminCred = "ADMIN"

	String cliPathPolicy = "bitools"
	String sourceBase = "src/main"

	String repositoryMode = "dir"
	String catalogMode = "dir"
	String reportDirName = "misc/reports"

	/**
	 * This stays null unless set, like every String field here that has no initializer.
	 */
	String metadataProject
	Boolean validateRpd = true
	Boolean generateXml = false
	Boolean generateMergedRpd = true
	Boolean useMergedRpd = false
	String metadataPatchMode = "upgrade"

	Boolean exportConnPoolVars = true
	String connPoolsName = "conn-pools"
	String connPoolsPath
	String variablesName = "variables"
	String variablesPath
	String barPassword

	Boolean useRestApi = false
	Boolean useCatalogArchive = false
	Boolean useOnlineCatalog = false

	String mudMasterPath

	String scmMessage = "Commit from Releasebot Automated SCM API"
	String scmEmail = "no-reply@releasebot.example"
	String scmCommitter = "Releasebot"
	String scmCommitPath = "."

	String mudHistXmlName = "mud-history.xml"

	String publishBase
	String publishGroup = "obiee"

	String contentPolicy = "distribution"

	Boolean importReload = true
	Boolean patchReload = true
	Boolean importWorkflowConns = true
	Boolean importVersionJson = false
	Boolean patchVersionJson = false

	String regressionTestName = "classes"

	/**
	 * These give only file names for the three JSON files, with no directory attached.
	 */
	String metadataFileName = "obi-metadata.json"
	String testFileName = "obi-test.json"
	String decisionFileName = "obi-decision.json"
}
