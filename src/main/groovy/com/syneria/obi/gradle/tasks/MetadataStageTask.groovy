/*
 * Gradle task that exports an OBI repository to a file by building a Lifecycle from the configured
 * Server and the REST switch, then asking it to write the repository to the output file with the
 * given password. Password and rest are task inputs and the file is an output, while product stays
 * internal and outside up-to-date checks.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * <p>The MetadataStageTask exports the OBI repository (RPD) of a product to a file.</p>
 * */
class MetadataStageTask extends DefaultTask {

    /**
     * The file the repository is exported to.
     * */
    @OutputFile
    File repository

    /**
     * The password of the OBI RPD repository.
     * */
    @Input
    String password

    @Input
    Boolean ignore = false

    /**
     * Switch to indicate use of the REST APIs.
     */
    @Input
    Boolean rest = false

    /**
     * The OBIEE Product being used for this task.
     */
    @Internal
    Server product

    private static final transient Logger log = LoggerFactory.getLogger("com.syneria.obi.gradle.tasks.MetadataStageTask")

    /**
     * Downloads the RPD.
     * */
    @TaskAction
    def download() {

        // A new Lifecycle is built on every run, so product must be set before the action
        // executes.
        new Lifecycle(product, rest).exportRpd(repository, password)

    }

}
