/*
 * Holds configuration settings as properties with defaults, mostly strings, flags and port numbers
 * meant to be assigned from outside. Admin credentials and both host names are read once, from
 * environment variables and the local host name, while the object is built. The four path getters
 * rebuild their paths from sourceBase on every call, so they pick up any later change to it.
 */
package com.syneria.obi.gradle

import com.syneria.common.Utils

import groovy.util.logging.Slf4j

@Slf4j
class ObiExtension {

    @Deprecated
    String compatibility = "5.5.0"

    String domainHome
    String serviceInstance = "ssi"

    String jenkinsAdminCred = "ADMIN"

    /**
     * Field initializers run in declaration order, so these read the environment variables named
     * from the default jenkinsAdminCred, ADMIN_USR and ADMIN_PSW. Assigning jenkinsAdminCred later
     * does not re-read them, and an unset variable leaves the field null.
     */
    String adminUser = System.getenv("${jenkinsAdminCred}_USR")
    String adminPassword = System.getenv("${jenkinsAdminCred}_PSW")
    String repositoryPassword

    String adminHost = Utils.getHostname()
    Integer adminPort = 9500

    String biHost = Utils.getHostname()
    Boolean useBarArchive = true
    Integer biPort = 9502

    String protocol = "http"
    String dsnName = "AnalyticsWeb"

    String testUser
    String testPassword

    String sourceBase = "src/main"

    String repositoryMode = "dir"
    String reportDirName = "misc/reports"

    String metadataProject
    Boolean validateRpd = true
    Boolean generateXml = false
    Boolean generateMergedRpd = true
    Boolean useMergedRpd = false
    String metadataPatchMode = "upgrade"
    Boolean exportConnPoolVars = true
    String connPoolsName = "conn-pools.json"
    String connPoolsPath
    String variablesName = "variables.json"
    String variablesPath
    String barPassword

    Boolean useRestApi = false

    Boolean useCatalogArchive = true
    Boolean useOnlineCatalog = true
    String useOnlineMetadata = "false"
    Boolean resetVariables = true
    String catalogPermissions = "create"
    String catalogOverwrite = "clean"
    String catalogParentFolder = "/"
    String catalogArchiveFolder = "/shared"
    String catalogDiffFolder = "/shared"
    Boolean catalogDeleteFirst = false
    String catalogSkipFolder

    String mudMasterPath
    String scmMessage = "Commit from Checkmate Automated SCM API"
    String scmEmail = "no-reply@scm.example"
    String scmCommitter = "Checkmate"
    String scmCommitPath = "."
    String mudHistoryXml = "mud-history.xml"

    String publishBase
    String publishGroup = "obiee"
    String contentPolicy = "distribution"
    Boolean importReload = true
    Boolean patchReload = true
    Boolean importWorkflowConns = true

    Boolean importVersionJson = false
    Boolean patchVersionJson = false

    String jarContents = "jar-contents"

    String metadataFileName = "obi-metadata.json"
    String testFileName = "obi-test.json"
    String decisionFileName = "obi-decision.json"

    String trustPath
    String trustPassword

    ObiExtension() {
        // Runs once during construction, while contentPolicy still holds its initial value.
        // Groovy's assert is always enabled, so a value outside this list throws an AssertionError
        // here.
        assert ['distribution', 'distribution-catalog', 'distribution-metadata', 'bar', 'mixed'].contains(contentPolicy)
    }

    String getRepositoryPath() {
        "$sourceBase/datamodel/rpd/default"
    }

    String getCatalogPath() {
        "$sourceBase/content/catalog"
    }

    String getRepositoryXml() {
        "${repositoryPath}.xml"
    }

    /**
     * With the default sourceBase this yields src/main/datamodel/rpd/default.rpd, a file next to
     * the repositoryPath directory rather than inside it.
     */
    String getRepositoryBin() {
        "${repositoryPath}.rpd"
    }
}
