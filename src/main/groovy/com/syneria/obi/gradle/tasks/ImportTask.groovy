/*
 * Gradle import task that locates its input file, using an explicitly set file if there is one and
 * otherwise a path built under the build directory.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.options.Option

@Slf4j
class ImportTask extends ServerTask {

    @Input
    String fileName = 'output.txt'

    @Input
    @Option(description = 'The path of the input file.', option = 'input-file')
    String filePath

    // defaults to the input folder of the build directory, named by the current fileName
    String getFilePath() {
        filePath ?: "${project.buildDir}/input/$fileName"
    }

    @Optional
    @InputFile
    File inputFile

    // an explicitly set input file wins over the build directory path; a relative filePath is
    // resolved under the build directory
    @InputFile
    def getFile() {

        inputFile ?: project.buildDir.toPath().resolve(getFilePath()).toFile()

    }

}
