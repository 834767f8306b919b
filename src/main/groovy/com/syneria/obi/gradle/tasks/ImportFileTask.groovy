/*
 * Resolves the single input file this ServerTask reads, either from an explicit inputFile or from
 * the filePath string. Until filePath is set, it follows the current fileName. getFile prefers
 * inputFile; otherwise an absolute filePath is used as given and a relative one is resolved under
 * buildDir.
 */
package com.syneria.obi.gradle.tasks

@groovy.util.logging.Slf4j
class ImportFileTask extends ServerTask {

    /**
     * The name of the input file.
     */
    @org.gradle.api.tasks.Input
    String fileName = 'input.txt'

    /**
     * The path of the input file. Defaults to project.buildDir/input/fileName
     */
    @org.gradle.api.tasks.Input
    @org.gradle.api.tasks.options.Option( description = 'The path of the input file.', option = 'input-file')
    String filePath

    String getFilePath() {
        filePath ?: "${project.buildDir}/input/${fileName}"
    }

    /**
     * The input file. Takes precedence over 'filePath' if set.
     */
    @org.gradle.api.tasks.Optional
    @org.gradle.api.tasks.InputFile
    File inputFile

    /**
     * A {@link File} object based on 'inputFile' and/or 'filePath'. inputFile takes precedence, if it is set.
     */
    @org.gradle.api.tasks.InputFile
    def getFile() {
        // relative paths are resolved against the build directory
        inputFile ?: project.buildDir.toPath().resolve(getFilePath()).toFile()
    }

}
