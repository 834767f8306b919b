/*
 * Base task for OBI tasks that need a Server: it derives the REST base URL, client and lifecycle
 * paths from the product, and runs bitools scripts from the domain's tools directory. exec
 * resolves a command to a platform script, runs it with the inherited output streams, then logs
 * errors and output.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option
import org.gradle.process.internal.ExecException
import wslite.rest.RESTClient

/**
 * <p>The ServerTask is designed to be extended by other tasks that use the concept of an OBI "product".</p>
 * */
@Slf4j
class ServerTask extends CommandTask {

    /**
     * The OBIEE Product being used for this task.
     */
    @Internal
    Server product

    @Input
    @Option(option = "use-rest", description = "When specified, use applicable REST APIs instead of CLIs.")
    boolean rest = false

    /**
     * The base URL used for the REST APIs.
     * */
    @Internal
    def getBaseUrl() {
        def url = "${product.protocol}://${product.biHost}:${product.biPort}/"
        log.debug "Using REST URL: ${url}"
        url
    }

    @Internal
    def getRestClient() {
        new RESTClient(getBaseUrl())
    }

    @Internal
    def getRestLcmPath() {
        "/bi-lcm/v1/si/${product.serviceInstance}"
    }

    @Internal
    def getRestRpdPath() {
        // With serviceInstance ssi this yields /bi-lcm/v1/si/ssi/rpd.
        restLcmPath + '/rpd'
    }

    /**
     * Logs whether the REST APIs are used.
     */
    def serverTask() {

        log.info "Use REST?: ${rest}"

    }

    // If on Windows, need to run batch files instead of sh.
    def getCommand(String command) {
        // For example datamodel becomes datamodel.sh on Linux and datamodel.cmd on Windows, then
        // is prefixed with the tools directory's canonical path.
        String fullCommand = command + "." + (System.getProperty("os.name").contains("Windows") ? "cmd" : "sh")
        "${getToolsDir().canonicalPath}/${fullCommand}"
    }

    // Path to OBIEE bitools by default
    @Internal
    def getToolsDir() {
        project.file("${project.extensions."${EXTENSION}".domainHome}/bitools/bin")
    }

    def exec(String command, List arguments, Boolean ignore) {

        try {
            project.exec {
                executable getCommand(command)
                args(arguments)
                standardOutput(output)
                errorOutput(error)
                // A non-zero exit throws ExecException only when ignore is false.
                ignoreExitValue(ignore)
            }
        }

        // If an exception is thrown we need to handle the error
        catch (ExecException e) {
            logError e
        }

        // Finally log the stdout and stderr to the Gradle logs
        finally {
            // Runs whether or not the command failed.
            logInfo()
        }

    }

}
