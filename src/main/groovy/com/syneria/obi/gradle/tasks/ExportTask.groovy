/*
 * Base server task with a single output file, named by the output-file option or a default under
 * the build directory, unless outputFile is set.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.options.Option

@Slf4j
class ExportTask extends ServerTask {

    @Internal String fileName = 'output.txt'

    @Input
    @Option(description = 'The path of the output file.', option = 'output-file')
    String filePath

    String getFilePath() {
        filePath ?: "${project.buildDir}/output/${fileName}"
    }

    @Optional @OutputFile File outputFile

    // filePath already carries the build directory, so it is resolved on its own
    @OutputFile
    def getFile() {
        return outputFile ?: project.file(getFilePath())
    }

}
