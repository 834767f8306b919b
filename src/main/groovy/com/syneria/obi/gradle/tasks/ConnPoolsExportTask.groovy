/*
 * Exports connection pools to a file: the action builds a Lifecycle from the server product and
 * rest flag, then passes it the output file and variables flag.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class ConnPoolsExportTask extends DefaultTask {

    @OutputFile  File conn

    @Input Boolean variables = false

    @Input @Optional String password

    @Input Boolean rest = false

    /**
     * Internal, so the server object is left out of Gradle's up-to-date check.
     */
    @Internal Server product

    @TaskAction
    def connPoolsExport() {

        def lifecycle = new Lifecycle(product, rest)
        lifecycle.exportConnPools(conn, variables)

    }

}
