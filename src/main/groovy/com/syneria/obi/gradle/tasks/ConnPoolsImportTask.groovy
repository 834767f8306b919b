/*
 * Imports connection pools from a file: the action builds a Lifecycle from the server product and
 * rest flag and passes it the input file.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

@Slf4j
class ConnPoolsImportTask extends DefaultTask {

    /**
     * Gradle requires this file to exist and reruns the task when its contents change.
     */
    @InputFile File conn

    @Input @Optional String password

    @Internal Server product

    @Input Boolean rest = false

    @TaskAction
    def connPoolImportTask() {

        def lifecycle = new Lifecycle(product, rest)
        lifecycle.importConnPools(conn)

    }

}
