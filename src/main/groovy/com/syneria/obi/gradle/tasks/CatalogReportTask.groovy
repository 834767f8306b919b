/*
 * Runs the runcat tool online against the product's presentation URL to write an Analysis report
 * of the given fields under one catalog folder to the task's output file. The task action writes a
 * credentials file into the temporary directory, hands it to createReport and deletes it
 * afterwards. Exec failures are logged and rethrown, with an extra warning when the error
 * output names a missing path.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Generates a catalog report, including fields provided.
 */
class CatalogReportTask extends ExportTask {

    @Input
    String fields

    @Input
    @Optional
    String folder = '/shared'

    @Input
    Boolean failPath = false

    private static transient final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogReportTask')

    CatalogReportTask() {
        group = 'obi'
        description = "Generate a presentation catalog report with fields '$fields' to output file '${file.path}'."
    }

    def createReport(File credFile){

        try {

            project.exec {
                executable product.getCommand('runcat')
                args '-online',product.presentationUrl,
                        '-credentials',credFile.canonicalPath,
                        '-cmd','report',
                        '-folder', folder,
                        '-type','Analysis',
                        '-fields',fields,
                        '-forceOutputFile',file.absolutePath,
                        '-distinct'
                standardOutput output
                errorOutput error
                // With ignore true, a non-zero exit does not throw, so the catch block is skipped.
                ignoreExitValue ignore
            }

        }

        catch (Exception e) {

            logInfo()

            if(error.toString().contains('Path not found') && log.isWarnEnabled())
                // For error text containing "Path not found (/shared/Sales)", group 1 of the first
                // match is "/shared/Sales".
                log.warn "Presentation Catalog does not contain path: '${(error.toString()=~'(?:Path not found \\()(.+)(\\))')[0][1]}'"

            logError(e)

        }

        // Reached only when the exec did not throw, because logError rethrows.
        return credFile.delete()

    }

    @TaskAction
    def catalogReportTask(){

        def credFile = product.getCredFile(temporaryDir)

        try {
            createReport(credFile)
        } finally {
            credFile.delete()
        }
    }

}
