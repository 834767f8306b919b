/*
 * Wraps the runcat catalog utility as a Gradle task, building argument lists for unarchive,
 * archive listing, diff, patch creation, patch application and delete, and running each through
 * project.exec. Every run writes to the task's shared output and error streams and calls logInfo
 * in a finally block to show them. Default files sit in the task's temporary directory and chain
 * together: createDiff writes tempDiff, which createPatch reads by default to write tempPatch,
 * which applyPatch reads by default. A catalog that lacks its root can be seeded by copying in the
 * empty catalog.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option
import org.gradle.process.internal.ExecException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Catalog extends ServerTask {

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.Catalog')

    @Option(description = 'The path to the archive file.', option='archive-path')
    @Input
    String archivePath = "$project.buildDir/archive.catalog"
    @Input
    String emptyCatalog = "$project.buildDir/$project.extensions.obi.jarContents/com/syneria/obi/catalog"

    /**
     * Default offline catalog for offlineUnarchive and archiveContent, kept in the task's
     * temporary directory.
     */
    @Internal
    File tempCatalog = project.file("$temporaryDir/catalog")
    @Internal
    File tempDiff = project.file("$temporaryDir/catalog-diff.xml")
    @Internal
    File tempPatch = project.file("$temporaryDir/catalog-patch.xml")
    @Internal
    File tempOut = project.file("$temporaryDir/catalog-out.txt")
    @Internal
    File tempOutput = project.file("$temporaryDir/catalog-output.txt")

    /**
     * Copies the contents of emptyCatalog into the given catalog directory so that runcat finds a
     * root, then shows any buffered output.
     */
    def seed(File catalog) {

        log.info "Seeding catalog before retrying..."

        if (log.debugEnabled)
            log.debug "Seeding empty catalog from '$emptyCatalog' to '$catalog'..."

        try {
            project.copy {
                from emptyCatalog
                into catalog
            }
        }
        catch (ExecException ee) {
            logError(ee)
        }
        finally {
            logInfo()
        }
    }

    /**
     * Execute the OBI <b>runcat.sh</b> utility <em>offline</em> for a specific <i>catalog</i>.
     *
     * If the catalog has no root, it is seeded from the empty catalog and the command is retried.
     *
     * @param catalog The catalog file
     * @return The result of the command.
     */

    def offlineUnarchive(File archive, String acl, String overwrite, File catalog = tempCatalog, String folder = "/") {

        // The acl and overwrite values are handed to runcat as given, without checking.
        def arguments = ['-cmd','unarchive','-offline',catalog.canonicalPath,'-folder',folder,'-inputFile',
                         archive.canonicalPath,'-acl',acl,'-overwrite',overwrite]

        try {

            // Run the catalog unarchive command.
            return project.exec {
                executable product.getCommand('runcat')
                args arguments
                standardOutput output
                errorOutput error
                // When ignore is true a nonzero exit does not throw, so the seed-and-retry path
                // below runs only when exec raises an exception.
                ignoreExitValue ignore
            }
        }
        catch (Exception e) {

            // The retry decision rests on the text runcat wrote to the error stream: a missing
            // root.atr means the offline catalog was never initialised.
            if (error.toString().contains("root.atr : No such path")) {

                // Output from the failed attempt is flushed before seeding, so it is handled
                // before the retry writes to the same streams.
                flushOutput()
                seed(catalog)

                // Run the catalog unarchive command again.
                // And if we still get an error, Houston, we have a problem.
                try {

                    // Retries with the same argument list; a second failure is logged instead of
                    // triggering another seed.
                    return project.exec {
                        executable product.getCommand('runcat')
                        args arguments
                        standardOutput output
                        errorOutput error
                        ignoreExitValue ignore
                    }
                }
                catch (Exception ee) {
                    logError(ee)
                }

            }
            else {
                logError(e)
            }
        }
        // Always display output and errorOutput.
        finally {
            logInfo()
        }

    }

    /**
     * Execute the OBI <b>runcat.sh</b> utility <em>offline</em> to list the content of an archive.
     *
     * @param catalog The catalog file
     * @return The file the content is written to.
     */

    File archiveContent(File archive, File catalog = tempCatalog, File result = tempOutput) {

        // The listing goes to result through -forceOutputFile, and result is returned even when
        // the command fails, so callers should check that the file exists.
        def arguments = ['-cmd','archiveContent','-offline',catalog.canonicalPath,'-inputFile',
                         archive.canonicalPath,'-forceOutputFile',result.canonicalPath]

        try {

            // Run the catalog archiveContent command.
            project.exec {
                executable product.getCommand('runcat')
                args arguments
                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }

        }
        catch (ExecException ee) {
            logError(ee)
        }

        // Always display output and errorOutput.
        finally {
            logInfo()
        }

        return result

    }

    /**
     * Compares the baseline catalog against the latest one and writes the differences to diff;
     * folder and skipFolder take colon-separated lists, so the defaults cover /shared and
     * /system/metadata while skipping /shared/backup and /shared/custom.
     */
    File createDiff(File latest, File baseline, String verbosity = 'all', File diff = tempDiff,
            String folder = '/shared:/system/metadata', String skipFolder = '/shared/backup:/shared/custom') {

        def baseArgs = ['-cmd', 'diff', '-folder', folder, '-verbosity', verbosity, '-skipFolder', skipFolder]

        try {

            project.exec {
                executable product.getCommand('runcat')
                // Baseline and latest are appended after the shared options, so the order of the
                // options stays fixed whatever values are passed.
                args baseArgs + ['-baseline', baseline.canonicalPath, '-latest', latest.canonicalPath,
                        '-forceOutputFile', diff.canonicalPath]

                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }

        }
        catch (ExecException ee) {
            logError(ee)
        }
        // Display output and errorOutput.
        finally {
            logInfo()
        }

        return diff

    }

    /**
     * Turns a diff file, which is createDiff's output by default, into a patch against the given
     * production catalog and writes it to patch.
     */
    def createPatch(File catalog, File diff = tempDiff, File patch = tempPatch) {

        def patchArgs = ['-cmd', 'createPatch', '-inputFile', diff.canonicalPath, '-production', catalog.canonicalPath,
                         '-forceOutputFile', patch.canonicalPath]

        try {

            // Run the catalog createPatch command.
            return project.exec {
                executable product.getCommand('runcat')
                args patchArgs

                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }

        }
        catch (ExecException ee) {
            logError(ee)
        }
        // Display output and errorOutput.
        finally {
            logInfo()
        }

    }

    /**
     * Applies the patch file, which is createPatch's output by default, and writes runcat's report
     * to outfile.
     */
    def applyPatch(File patch = tempPatch, File outfile = tempOut) {

        def applyPatchArgs = ['-cmd', 'applyPatch', '-inputFile', patch.canonicalPath, '-forceOutputFile', outfile.canonicalPath]

        try {

            // Run the catalog applyPatch command.
            return project.exec {
                executable product.getCommand('runcat')
                args applyPatchArgs

                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }

        }
        catch (ExecException ee) {
            logError(ee)
        }
        // Display output and errorOutput.
        finally {
            logInfo()
        }

    }

    /**
     * Execute the OBI <b>runcat.sh</b> utility <em>offline</em> to delete a path from a specific <i>catalog</i>.
     *
     * @param catalog The catalog file
     * @return The cached output of the command.
     */

    def offlineDelete(File catalog, String path) {

        // Removes one path from an offline catalog.
        def arguments = ['-offline', catalog.canonicalPath, '-cmd', 'delete', '-path', path]

        try {
            project.exec {
                executable product.getCommand('runcat')
                args arguments
                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }
        }
        catch (Exception e) {

            // The failure is logged and does not stop the task, since a folder that is not there
            // yet has nothing to delete.
            log.warn "Deleting '${path}' from '${catalog}' failed: ${error.toString().trim() ?: e.message}"
            error.reset()

            // After a failure, any catalog other than the product's own catalogDir is seeded so
            // later commands find a root; the delete itself is not retried.
            if (project.file(catalog) != product.catalogDir) {
                try {
                    seed(catalog)
                }
                catch (Exception ce) {
                    logError(ce)
                }
                finally {
                    logInfo()
                }
            }
        }

        // Return the standard output.
        return flushOutput()

    }
}
