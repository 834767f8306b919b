/*
 * Exports BI content for a service instance into a BAR archive using one of two command-line
 * utilities, chosen by useLegacy. barExportTask deletes any existing bar. It then runs
 * exportArchive or exportServiceInstance through project.exec, with the output captured into
 * audit, and hands the resulting file to processBar. processBar optionally copies that file to
 * artifact and unzips it into barDir. The non-legacy utility writes into tempBarDir, where
 * getTempBar locates the newest matching file, while the legacy utility is given bar as its output
 * path. Exec failures are logged through audit and fail the task.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Audit
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Gradle task class for Staging BAR files.
 */
@Slf4j
class BarStageTask extends DefaultTask {

    /**
     * Receives the stdout and stderr of each CLI run through its output and error streams, and
     * reports them afterwards via logInfo or logError.
     */
    @Internal
    Audit audit = new Audit()

    /**
     * Supplies serviceInstance and resolves utility names via getCommand; it must be set before
     * the action runs, since every argument builder and exec block dereferences it.
     */
    @Internal
    Server product

    @Input
    @Option(
            description = "Boolean parameter dictating that the credentials component will not be included in the BAR artifact.",
            option = "no-credentials")
    boolean noCredentials

    @Input
    @Option(
            description = "Boolean parameter dictating that the content (or catalog) user folders will be included in the BAR artifact. Unlike the other 'no' parameters, the default is to exclude user folders.",
            option = "user-folders")
    /**
     * Defaults to false, so 'nouserfolders' is passed unless this option is given.
     */
    boolean userFolders

    @Optional
    @Input
    @Option(
            description = "Password to use to encrypt the BAR file.",
            option = "encryption-password")
    /**
     * Passed as encryptionpassword=... only to exportarchive; the legacy argument list does not
     * include it.
     */
    String password

    @Input
    @Option(
            description = "Option to use the older 'import_bar' utility.",
            option = "legacy")
    boolean useLegacy

    @Input
    @Option(
            description = "Option to ignore return codes from any CLIs used.",
            option = "ignore")
    /**
     * Copied into ignoreExitValue, so a nonzero exit code does not raise an exception when set.
     */
    boolean ignore

    @OutputFile
    File bar

    @Optional
    @OutputFile
    File artifact

    @Optional
    @OutputDirectory
    File barDir

    @OutputDirectory
    File tempBarDir = project.file("${temporaryDir}/archive")

    /**
     * The generated BAR file.
     *
     * @return The most recently modified BAR file for the service instance in tempBarDir.
     */
    @Internal
    def getTempBar() {
        // Sorting by negated modification time puts the newest match at index 0; with no match,
        // [0] on the empty list yields null.
        def tempBar = project.fileTree(dir: tempBarDir, include: "**/${product.serviceInstance}.bar").sort {
            -it.lastModified()
        }[0]
        log.debug("exported bar: ${tempBar}")
        tempBar
    }

    /**
     * Sets the default arguments for the command-line.</p>
     *
     * @return The list of arguments to use with the 'exportarchive' command.
     */
    @Input
    def getArguments() {

        // Example: instance "ssi" with no flags and no password gives [ssi, tempBarDir,
        // nouserfolders] once the empty password slot is removed.
        def args = [product.serviceInstance,
                    tempBarDir,
                    (!userFolders ? 'nouserfolders' : ''),
                    (password ? "encryptionpassword=${password}" : "")
        ]
        // remove any empty strings
        args.minus('')
    }

    /**
     * Sets the default arguments for the command-line.</p>
     *
     * @return The list of arguments to use with the legacy 'export_service_instance' command.
     */
    @Input
    def getLegacyArguments() {
        // Both flags are merged into one comma-separated argument, e.g.
        // "nouserfolders,nocredentials"; if neither applies the join gives '', which minus drops.
        def args = [product.serviceInstance,
                    bar,
                    [(!userFolders ? 'nouserfolders' : ''),
                     (noCredentials ? 'nocredentials' : '')].findAll { it }.join(',')
        ]
        // remove any empty strings
        args.minus('')
    }

    def exportArchive() {

		// execute the command-line
		try {
			project.exec {

				executable = product.getCommand('exportarchive')
				// Resolves through getArguments, so the list is rebuilt from the current option
				// values on each run.
				args = arguments

                standardOutput = audit.output
                errorOutput = audit.error
                ignoreExitValue = ignore

			}
		}

        // Rethrow the exception once logged
        catch (Exception e) {
            // Any exception, including a nonzero exit when ignore is false, is logged and
            // rethrown, so the task stops before processBar.
            audit.logError(e)
            throw e
        }

        audit.logInfo()
    }

    def exportServiceInstance() {

        // execute the command-line
        try {
            project.exec {

                executable = product.getCommand('export_service_instance')
                // Resolves through getLegacyArguments.
                args = legacyArguments

                standardOutput = audit.output
                errorOutput = audit.error
                ignoreExitValue = ignore

            }
        }

        // Rethrow the exception once logged
        catch (Exception e) {
            audit.logError(e)
            throw e
        }

        audit.logInfo()
    }

    def processBar(File bar) {

        // Copy BAR to artifact ZIP file
        if (artifact) {
            project.copy {
                from bar
                into artifact.parentFile
                // Renaming makes the copy land exactly at the artifact path instead of keeping the
                // BAR's own name.
                rename { artifact.name }
            }
            log.info("BAR ${bar.canonicalPath} copied to distributions.")
        }

        // Expand the BAR file to configured directory.
        if (barDir) {
            project.copy {
                // zipTree reads the BAR as a ZIP archive, so its entries are expanded into barDir.
                from project.zipTree(bar)
                into barDir
            }
            log.info("BAR ${bar.canonicalPath} unzipped to build directory.")
        }
    }

    @TaskAction
    def barExportTask() {

        // Removes a previous BAR so a stale file is not taken as fresh output.
        if (bar.exists()) {
            project.delete(bar)
            log.info("BAR ${bar.canonicalPath} deleted.")
        }

        if (!useLegacy){

            log.info("Using '${product.getCommand('exportarchive')}' to export BI content...")

            // Remove BARs of earlier runs, so that getTempBar finds only this export.
            project.delete(project.fileTree(tempBarDir))

            // Export the datamodel catalog with 'exportarchive' utility.
            exportArchive()

            // process the tempBar
            processBar(tempBar)
        }
        else {

            log.info("Using '${product.getCommand('export_service_instance')}' to export BI content...")

            // Export the datamodel catalog with 'export_service_instance' utility.
            exportServiceInstance()

            // process the bar
            processBar(bar)
        }

        // write location value to stdout
        log.info("BAR ${bar.canonicalPath} created.")
    }
}
