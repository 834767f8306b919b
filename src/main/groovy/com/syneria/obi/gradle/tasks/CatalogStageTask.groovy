/*
 * Mirrors a filtered subset of the product's catalog directory into a stage directory. It keeps
 * the root attribute file, the configured folder subtree and a fixed set of system subtrees, and
 * leaves the rest out.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Task to manage the staging of catalog metadata.
 */
@Slf4j
class CatalogStageTask extends ServerTask {

    @Input
    String folder

    @OutputDirectory
    File stage

    /**
     * Delegates to the product, so the catalog location follows the server configuration rather
     * than a task property.
     */
    @InputDirectory
    @Optional
    def getCatalogDir() {
        return product.getCatalogDir()
    }


    @TaskAction
    def catalogStage() {

        log.debug "stage: ${stage}"
        log.debug "folder: ${folder}"

        // Sync removes anything in stage that the include patterns do not match, so stale files
        // from an earlier folder value are cleared.
        return project.sync {

            from catalogDir
            into stage

            include 'root.atr'
            include "root/${folder}/**"
            include "root/${folder}.atr"

            // The system subtrees below are staged whatever folder is set.
            include 'root/system.atr'

            include 'root/system/metadata/**'
            include 'root/system/metadata.atr'

            include 'root/system/privs/**'
            include 'root/system/privs.atr'

            include 'root/system/spatialmetadata/**'
            include 'root/system/spatialmetadata.atr'

            include 'root/system/globalvariables/**'
            include 'root/system/globalvariables.atr'

        }

    }

}
