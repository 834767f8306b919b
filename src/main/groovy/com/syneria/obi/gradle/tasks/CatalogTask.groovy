/*
 * Base presentation-catalog task whose getConnectArgs builds command-line connection arguments for
 * offline or online access. Offline mode passes a local catalog path. Online mode passes the
 * presentation URL and a credentials file written from the product's admin user and password,
 * which callers remove with deleteCredFiles once runcat is done. Its own action only logs which
 * mode is active.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Base task for presentation catalog access.
 */
@Slf4j
class CatalogTask extends ServerTask {

    @Input
    @Option(description = "When specified, presentation catalog access is in offline mode. NOTE: this requires local server access.",
        option = "offline-mode")
    boolean offline = false

    @Option(description = "The path to the archive file.",
            option = "archive-path")
    @Input
    String archivePath = "${project.buildDir}/archive.catalog"

    @Option(description = "The path to the presentation catalog when '--offline-mode' is provided.",
            option = "catalog-path")
    @Input
    @Optional
    String catalogPath

    /**
     * Catalog can be set manually, or else defaults to the product.getCatalogDir().
     */
    @Internal
    def getCatalog() {
        // An explicit catalogPath is resolved against the project directory; otherwise the
        // product's catalog directory is used, and either way the result is a canonical path
        // string.
        catalogPath? project.file(catalogPath).canonicalPath : product.getCatalogDir().canonicalPath
    }

    @Internal
    String getCredText() {
        "login=${product.adminUser}\npwd=${product.adminPassword}\n"
    }

    /**
     * Each call creates a new uniquely named .crd file in the given directory and writes the admin
     * credentials to it in plain text; this method does not delete it.
     */
    File getCredFile(File temporaryDir) {

        def credFile = File.createTempFile('tmp', '.crd', temporaryDir)
        credFile.write(getCredText())

        log.debug "credFile: ${credFile}"
        return credFile

    }

    @Internal
    List getConnectArgs() {
        // Reading the online branch writes a new credentials file into the task's temporary
        // directory as a side effect, which deleteCredFiles removes.
        offline ? ['-offline', catalog] :
                ['-online', product.presentationUrl, '-credentials', getCredFile(temporaryDir)]
    }

    /**
     * Removes the credentials files that getConnectArgs wrote into the temporary directory.
     */
    def deleteCredFiles() {
        project.delete(project.fileTree(temporaryDir) { include '*.crd' })
    }

    @TaskAction
    def catalogTask() {
        log.info "Catalog mode: ${(offline)? 'offline' : 'online'}"
    }

}
