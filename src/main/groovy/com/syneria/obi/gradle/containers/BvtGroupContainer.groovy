/*
 * Holds the settings for one named Bvt test group and turns them into task names, an XML test
 * configuration and file paths. Task names come from the inherited getTaskName applied to
 * baselineName, revisionName or comparisonName plus "Bvt"; the execute, results and comparison
 * names are all built on top of these. getConfig writes two deployments named after the baseline
 * and revision tasks. The path methods resolve under bvtDir, so it must be set before any of them
 * is called.
 */
package com.syneria.obi.gradle.containers

import groovy.util.logging.Slf4j
import groovy.xml.XmlUtil

@Slf4j
class BvtGroupContainer extends TaskContainer {

    /**
     * Root directory for the config file and all result paths; each File is built as new
     * File(bvtDir, ...).
     */
    File bvtDir
    
    String libraryFolder = "/shared"
    
    String testUser

    String testPassword

    String analyticsUrl

    /**
     * Within this class these names are read as plain fields, but where a getter of the same name
     * exists, such as getComparisonName or getBinResultsName, callers outside the class get the
     * getter's derived value.
     */
    String xmlName = "xml-reports"
    String htmlName = "html-reports"
    String binResultsName = "bin-results"
    String baselineName = "baseline"
    String revisionName = "revision"
    String comparisonName = "compare"

    /**
     * Base name for plugin output folders; the plugin-path methods append ".catalog",
     * ".logicalquery" or ".report".
     */
    String pluginPathName = "com.oracle.biee.bvt.plugin"
    /**
     * Written into the enabled attributes of the catalog, report and logicalquery plugins in
     * getConfig.
     */
    Boolean catalogEnabled = true
    Boolean reportEnabled = true
    Boolean queryEnabled = true

    String minHeapSize = "default"
    String maxHeapSize = "default"
    Integer maxParallelForks = 1
    Integer forkEvery = 0

    /**
     * Sets the inherited name after super(), so the group name is available to getGroupPath and
     * getConfigFile.
     */
    BvtGroupContainer(String name) {
        super()
        this.name = name
    }

    /**
     * With the defaults this is getTaskName("baselineBvt"); the revision and comparison tasks
     * follow the same pattern.
     */
    def getBaselineTask() {
        return getTaskName(baselineName + "Bvt")
    }

    def getRevisionTask() {
        return getTaskName(revisionName + "Bvt")
    }

    def getComparisonTask() {
        return getTaskName(comparisonName + "Bvt")
    }

    /**
     * Joins the two task names with an underscore, matching the folder getResultsPath reads under
     * Comparisons; a caller outside the class reading comparisonName gets this value, not
     * "compare".
     */
    def getComparisonName() {
        return getBaselineTask() + "_" + getRevisionTask()
    }

    /**
     * Appends "Execute" to the task name, so each execute task name always extends its base task
     * name.
     */
    def getBaselineExecuteTask() {
        return getBaselineTask() + "Execute"
    }

    def getRevisionExecuteTask() {
        return getRevisionTask() + "Execute"
    }

    def getComparisonExecuteTask() {
        return getComparisonTask() + "Execute"
    }

    // "default" means no explicit heap size is set
    def getMaxHeapSize() {
        (maxHeapSize == "default") ?  null : maxHeapSize
    }

    def getMinHeapSize() {
        (minHeapSize == "default") ?  null : minHeapSize
    }
    
    /**
     * Both deployments share analyticsUrl and the given credentials, XML-escaped, which come in as
     * arguments rather than from testUser and testPassword. The ui and dashboard plugins are always
     * disabled. Results go to "Results" without timestamp folders, which is the layout
     * getResultsPath expects.
     */
    def getConfig(String username, String password) {
        """<?xml version="1.0" encoding="UTF-8"?>
<TestConfiguration>
    <Deployment name="${getBaselineTask()}" description="Baseline Test Execution">
        <Server>
            <AnalyticsURL>${analyticsUrl}</AnalyticsURL>
            <UserName>${XmlUtil.escapeXml(username)}</UserName>
            <Password>${XmlUtil.escapeXml(password)}</Password>
            <IgnoreSSLCertErrors>false</IgnoreSSLCertErrors>
        </Server>
    </Deployment>
    <Deployment name="${getRevisionTask()}" description="Revision Test Execution">
        <Server>
            <AnalyticsURL>${analyticsUrl}</AnalyticsURL>
            <UserName>${XmlUtil.escapeXml(username)}</UserName>
            <Password>${XmlUtil.escapeXml(password)}</Password>
            <IgnoreSSLCertErrors>false</IgnoreSSLCertErrors>
        </Server>
    </Deployment>
    <Tests>
        <TestPlugin name="com.oracle.biee.bvt.plugin.catalog" enabled="${catalogEnabled}">
            <Test name="GetCatalogTest" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.ui" enabled="false">
            <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            <Parameter name="ThreadQueueSize" value="1" />
            <Parameter name="ThreadTimeout" value="60000" />
            <Parameter name="BrowserType" value=""/>
            <Test name="FindNotRenderedComponents" enabled="false">
                <Parameter name="ScoreThreshold" value="0.95"/>
                <Parameter name="DisabledPluginImageTemplate" value=""/>
            </Test>
            <Test name="FindReportSnapshotDifferences" enabled="true">
                <Parameter name="ScoreThreshold" value="0.95"/>
            </Test>
            <Test name="FindDashboardSnapshotDifferences" enabled="true">
                <Parameter name="PromptInputFile" value="DashboardPrompts.txt" />
                <Parameter name="ScoreThreshold" value="0.95"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.report" enabled="${reportEnabled}">
            <Parameter name="ReadTimeout" value="15000" />
            <Test name="ExportReportsToCSV" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
                <Parameter name="DiffTolerance" value="0"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.logicalquery" enabled="${queryEnabled}">
            <Test name="GetLogicalQueries" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.dashboard" enabled="false">
            <Test name="ExportDashboardsToXML" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
                <Parameter name="PromptInputFile" value="DashboardPrompts.txt"/>
                <Parameter name="ExportAllDashboards" value="true"/>
                <Parameter name="DiffTolerance" value="0"/>
            </Test>
        </TestPlugin>
    </Tests>
    <Results>
        <LogPath timestampFolders="false">Results</LogPath>
    </Results>
</TestConfiguration>""".stripIndent()
    }

    /**
     * For a group named "smoke" this is bvtDir/smoke-config.xml.
     */
    def getConfigFile() {
        new File(bvtDir, name + '-config.xml')
    }

    def getBvtDir(String path) {
        new File(bvtDir, path)
    }

    def getBvtPath(String path) {
        getBvtDir(path).getPath()
    }

    /**
     * Returns a relative string, not a File: name "smoke" and path "bin-results" give
     * "bvt-groups/smoke/bin-results".
     */
    def getGroupPath(String path) {
        return "bvt-groups/${name}/${path}"
    }

    def getBinResultsName() {
        return getGroupPath(binResultsName)
    }

    /**
     * Only "baseline", "revision" and "comparison" are recognised; any other testType returns
     * null.
     */
    def getResultsPath(String testType) {
        def resultsPath = null
        if (testType == "baseline") {
            // With bvtDir "/b" and baseline task "T", this returns "/b/Results/T".
            resultsPath = getBvtPath("Results/${getBaselineTask()}")
        } else if (testType == "revision") {
            resultsPath = getBvtPath("Results/${getRevisionTask()}")
        } else if (testType == "comparison") {
            resultsPath = getBvtPath("Comparisons/${getComparisonName()}")
        }
        // The guard keeps the GString from being built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("${testType} results path: ${resultsPath}")
        }
        return resultsPath
    }

    def getCatalogPluginPath(String testType) {
        // Builds on getResultsPath, so an unrecognised testType gives
        // "null/com.oracle.biee.bvt.plugin.catalog".
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.catalog"
        if (log.isDebugEnabled()) {
            log.debug("${testType} catalog plugin path: ${pluginPath}")
        }
        return pluginPath
    }

    def getQueryPluginPath(String testType) {
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.logicalquery"
        if (log.isDebugEnabled()) {
            log.debug("${testType} logical query plugin path: ${pluginPath}")
        }
        return pluginPath
    }

    def getReportPluginPath(String testType) {
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.report"
        if (log.isDebugEnabled()) {
            log.debug("${testType} report plugin path: ${pluginPath}")
        }
        return pluginPath
    }
}
