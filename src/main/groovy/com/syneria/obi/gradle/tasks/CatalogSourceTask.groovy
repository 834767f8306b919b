/*
 * Copies a staged catalog tree into the source directory by mirroring the stage path into source
 * with Gradle's sync, so the two directories end up with the same content.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Populates 'source' directory using stage dir.
 */
@Slf4j
class CatalogSourceTask extends ServerTask {

    @Input
    String folder

    @OutputDirectory
    File source

    @Input
    String stage

    @InputDirectory
    @Optional
    def getStageDir() {
        return project.file(stage)
    }

    @TaskAction
    def catalogToSource() {

        log.debug "source folder: ${folder}"
        log.info "Catalog synchronize mode"
        log.debug "Sync from: ${stage}"
        log.debug "Sync into: ${source}"

        // Sync deletes any file in source that is not in stage, so edits made only in source are
        // lost.
        return project.sync {
            from stage
            into source
        }

    }

}
