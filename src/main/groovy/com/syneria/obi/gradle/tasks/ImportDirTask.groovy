/*
 * Extends ServerTask with an input directory. An explicitly set inputDir takes precedence;
 * otherwise dirPath is used, resolved under the project build directory when relative.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ImportDirTask extends ServerTask {

    @Input
    String dirName = 'input'

    @Input
    @Option(description = 'The path of the input directory.', option = 'input-dir')
    String dirPath

    String getDirPath() {
        dirPath ?: "${project.buildDir}/${dirName}"
    }

    @Optional
    @InputDirectory
    File inputDir

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.ImportDirTask')

    @InputDirectory
    def getFile() {
        this.inputDir ?: project.buildDir.toPath().resolve(getDirPath()).toFile()
    }

}
