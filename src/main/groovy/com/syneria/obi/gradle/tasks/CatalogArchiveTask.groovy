/*
 * Builds a runcat archive command line and runs it through project.exec to write catalog folders
 * to an archive file. Connection arguments from getConnectArgs lead, then the archive command, the
 * folder list and the canonical output path, then one flag for each option that is set. Output and
 * errors go to the inherited streams, and the result of flushOutput is returned.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CatalogArchiveTask extends CatalogTask {

    /**
     * Passed unchanged as the single -folder value, so several folders stay colon-joined in one
     * argument.
     */
    @Option(description = 'A colon-separated list of catalog folder paths.', option = 'folder')
    @Input
    String folder = '/shared'

    @Option(description = 'A colon-separated list of catalog folder paths to exclude.', option = 'skip-folder')
    @Input
    @Optional
    String skipFolder

    @Input
    @Option(description = 'When specified, timestamp information is excluded from the archive.', option = 'no-timestamps')
    boolean noTimestamps = false

    @Input
    @Option(description = 'When specified, permission information is excluded from the archive.', option = 'no-permissions')
    boolean noPermissions = false

    @Input
    @Option(description = 'When specified, only the immediate contents of the given folders are included in the archive, not the entire subtrees.', option = 'no-recursion')
    boolean noRecursion = false

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogArchiveTask')

    CatalogArchiveTask() {
        description = 'Archive the online presentation catalog.'
        group = 'OBI export'
    }

    /**
     * Declared as the task output so Gradle can judge up-to-date state; the path comes from
     * archivePath resolved against the project.
     */
    @OutputFile
    File getArchive() {
        project.file(archivePath)
    }

    /**
     * Use the "archive" command to export a catalog folder to the filesystem.
     */
    Object catalogArchive() {
        def archiveArgs = ['-cmd', 'archive', '-folder', folder, '-forceOutputFile', archive.canonicalPath]
        List arguments = getConnectArgs() + archiveArgs

        // Groovy truth skips both null and an empty string, so neither adds a -skipFolder pair.
        if (skipFolder) {
            arguments << '-skipFolder'
            arguments << skipFolder
        }

        if (noTimestamps) {
            arguments << '-noTimestamps'
        }
        if (noPermissions) {
            arguments << '-noPermissions'
        }
        if (noRecursion) {
            arguments << '-dontRecurse'
        }

        // execute the runcat command
        try {
            project.exec {
                executable product.getCommand('runcat')
                args arguments
                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }
        } catch (Exception e) {
            logError(e)
        } finally {
            deleteCredFiles()
        }

        if (!ignore) {
            assert archive.exists()
        }

        return flushOutput()
    }

    @TaskAction
    Object catalogArchiveTask() {
        catalogArchive()
    }

}
