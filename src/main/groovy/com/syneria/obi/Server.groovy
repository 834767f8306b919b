/*
 * The OBI product one build works on: its settings are read from the obi extension when asked, so
 * they follow later changes in the build script. It locates the domain's tools and service
 * instance catalog, writes credentials files, and runs the catalog patch and BVT commands.
 */
package com.syneria.obi

import com.syneria.common.Audit
import com.syneria.obi.gradle.ObiExtension
import groovy.util.logging.Slf4j
import org.gradle.api.Project
import org.gradle.process.internal.ExecException

@Slf4j
class Server {

    Project project

    ObiExtension obi

    Integer soapVersion = 12

    Audit audit = new Audit()

    String getDomainHome() { obi.domainHome }
    String getServiceInstance() { obi.serviceInstance }
    String getProtocol() { obi.protocol }
    String getBiHost() { obi.biHost }
    Integer getBiPort() { obi.biPort }
    String getAdminUser() { obi.adminUser }
    String getAdminPassword() { obi.adminPassword }

    String getPresentationUrl() {
        "${protocol}://${biHost}:${biPort}/analytics-ws/saw.dll"
    }

    File getServiceInstanceDir() {
        project.file("${domainHome}/bidata/service_instances/${serviceInstance}/metadata")
    }

    File getCatalogDir() {
        new File(serviceInstanceDir, 'content/catalog')
    }

    String getCommand(String command) {
        String script = command + "." + (System.getProperty("os.name").contains("Windows") ? "cmd" : "sh")
        "${project.file("${domainHome}/bitools/bin").canonicalPath}/${script}"
    }

    File getCredFile(File temporaryDir) {
        def credFile = File.createTempFile('tmp', '.crd', temporaryDir)
        credFile.write("login=${adminUser}\npwd=${adminPassword}\n")
        credFile
    }

    /**
     * Runs a domain command with its output captured in the audit; a failing exit fails the build
     * unless ignore is set.
     */
    def exec(String command, List arguments, Boolean ignore, File dir = project.projectDir) {
        try {
            project.exec {
                executable getCommand(command)
                args arguments
                workingDir dir
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        }
        catch (ExecException e) {
            audit.logError(e)
            throw e
        }
        finally {
            audit.logInfo()
        }
    }

    def catalogCreatePatch(File diff, File patch, def catalog, Boolean ignore) {
        exec('runcat', ['-cmd', 'createPatch', '-inputFile', diff.canonicalPath, '-production',
                        project.file(catalog ?: catalogDir).canonicalPath, '-forceOutputFile', patch.canonicalPath], ignore)
    }

    def catalogApplyPatch(File patch, File outfile, Boolean ignore) {
        exec('runcat', ['-cmd', 'applyPatch', '-inputFile', patch.canonicalPath, '-forceOutputFile', outfile.canonicalPath], ignore)
    }

    def bvtDeployment(File config, String deployment, File dir, Boolean ignore) {
        exec('bvt', ['-testconfig', config.canonicalPath, '-deployment', deployment], ignore, dir)
    }

    def bvtComparison(File config, String baseline, String revision, File dir, Boolean ignore) {
        exec('bvt', ['-testconfig', config.canonicalPath, '-compareresults', '-baseline', baseline,
                     '-revision', revision], ignore, dir)
    }
}
