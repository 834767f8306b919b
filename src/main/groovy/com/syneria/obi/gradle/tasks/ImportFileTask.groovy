/*
 * Resolves the single input file this ServerTask reads, either from an explicit inputFile or from
 * the filePath string. Until filePath is set, it follows the current fileName. getFile prefers
 * inputFile; otherwise an absolute filePath is used as given and a relative one is resolved under
 * buildDir.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.options.Option

@Slf4j
class ImportFileTask extends ServerTask {

    /**
     * The name of the input file.
     */
    @Input
    String fileName = 'input.txt'

    /**
     * The path of the input file. Defaults to project.buildDir/input/fileName
     */
    @Input
    @Option( description = 'The path of the input file.', option = 'input-file')
    String filePath

    String getFilePath() {
        filePath ?: "${project.buildDir}/input/${fileName}"
    }

    /**
     * The input file. Takes precedence over 'filePath' if set.
     */
    @Optional
    @InputFile
    File inputFile

    /**
     * A {@link File} object based on 'inputFile' and/or 'filePath'. inputFile takes precedence, if it is set.
     */
    @InputFile
    def getFile() {
        // relative paths are resolved against the build directory
        inputFile ?: project.buildDir.toPath().resolve(getFilePath()).toFile()
    }

}
