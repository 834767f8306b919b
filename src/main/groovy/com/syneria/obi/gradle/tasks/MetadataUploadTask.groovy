/*
 * Gradle task that uploads a repository file: its action builds a Lifecycle from the inherited
 * product and REST switch and imports the inherited input file with the repository password and,
 * for a REST upload, the SSL trust file and its password. The repository password, trust path and
 * trust password can also be set from the command line through their options.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Depends on product, rest and the file (inputFile or filePath) inherited from ImportFileTask.
 */
class MetadataUploadTask extends ImportFileTask {

    /**
     * The RPD password.
     * */
    @Input
    @Option(option = 'file-password', description = 'The password for the OBI repository file.')
    String filePassword

    /**
     * The SSL trust file.
     * */
    @Input
    @Optional
    @Option(option = 'trust-path', description = 'Path to the SSL trust file.')
    String trustPath

    /**
     * The trust file password
     * */
    @Input
    @Optional
    @Option(option = 'trust-password', description = 'The password for the trust store file.')
    String trustPassword

    private static final transient Logger log = LoggerFactory.getLogger("com.syneria.obi.gradle.tasks.MetadataUploadTask")

    @TaskAction
    def upload() {

        new Lifecycle(product, rest).importRpd(file, filePassword, trustPath, trustPassword)

    }

}
