/*
 * Unarchives a catalog archive into a presentation catalog by running the runcat utility's
 * unarchive command with the connection arguments, target folder, ACL option and overwrite option.
 * When a delete folder is set, runcat first deletes that catalog path. If a runcat call throws and
 * the configured catalog is not the product's default catalog directory, the empty catalog from
 * the extracted jar contents is copied in and the unarchive is retried; a failed unarchive into
 * the default catalog fails the task. Captured runcat output is logged and cleared at the end.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Unarchive a catalog archive file into the online presentation catalog.
 * @see runcat function 'unarchive'
 */
@Slf4j
class CatalogUnarchiveTask extends CatalogTask {

    /**
     * Passed as -folder to unarchive; it defaults to the catalog root.
     */
    @Option(description='The target catalog folder.', option = 'folder')
    @Input
    String folder = '/'

    @Option(description='Catalog permission ACL options. Accepts: inherit (default) | preserve | preserveOnlyGroups | create | createOnlyGroups.', option = 'permissions')
    @Optional
    @Input
    String permissions = 'inherit'

    @Option(description='Catalog overwrite options. Accepts: none (default) | all | old | force | clean.', option = 'overwrite')
    @Optional
    @Input
    String overwrite = 'none'

    /**
     * Null by default, so the task action skips the delete step; when set, runcat deletes this
     * catalog path before unarchiving.
     */
    @Option(description='When specified, this folder will be deleted before unarchiving. ' +
            'NOTE: should match the folder in the archive file.', option = 'delete-folder')
    @Optional
    @Input
    String deleteFolder

    /**
     * Evaluated when the task is created; seedCatalog copies the empty catalog from its
     * com/syneria/obi/catalog subfolder.
     */
    @Input
    String jarDir = "${project.buildDir}/${project.extensions.obi.jarContents}"

    CatalogUnarchiveTask() {
        description = 'Unarchive a catalog archive file into the online presentation catalog.'
        group = 'OBI import'
    }

    /**
     * Declared as an output so Gradle tracks the catalog directory that unarchive writes into.
     */
    @OutputDirectory
    File getCatalogDir() {
        project.file(getCatalog())
    }

    @InputFile
    File getArchive() {
        return project.file(archivePath)
    }

    // Deletes the folder with the runcat utility. If that fails and the catalog is not the default one,
    // the catalog is seeded from the empty catalog instead.
    def deleteFolder() {

        // Any exception from the delete falls through to seeding a non-default catalog, including
        // a nonzero exit when ignore is false.
        try {
            // Execute runcat utility.
            project.exec {
                executable product.getCommand('runcat')
                args getConnectArgs() + [
                        '-cmd', 'delete',
                        '-path', getDeleteFolder()
                ]
                standardOutput output
                errorOutput error
                // With ignore true, Gradle does not throw on a nonzero runcat exit code, so the
                // catch block is not reached in that case.
                ignoreExitValue ignore
            }
        } catch (Exception e) {

            // The default catalog is never seeded; only a different catalog path is filled from
            // the empty catalog.
            if (project.file(catalog) != product.catalogDir) {
                try {
                    // See method comments as to the reason for this.
                    // Todo: Is this the best place to re-seed catalog initially?
                    seedCatalog()
                } catch (Exception ce) {
                    logError(ce)
                }
            }
        } finally {
            deleteCredFiles()
        }
        // Reached only when logError has not rethrown a seeding failure.
        flushOutput()
    }

    /**
     * Copies the empty catalog from the jar contents into the catalog path so that runcat has a
     * catalog to work on.
     */
    def seedCatalog() {

        String empty = "${jarDir}/com/syneria/obi/catalog"
        log.info("Seeding catalog before retrying...")
        log.debug("Seeding empty catalog from '${empty}' to '${catalog}'...")
        project.copy {
            from empty
            into catalog
        }
    }

    def unarchive() {

        project.exec {
            executable product.getCommand('runcat')
            // Connection args come first, then the unarchive options; the archive is passed by its
            // canonical path.
            args getConnectArgs() + [
                    '-cmd', 'unarchive',
                    '-folder', folder,
                    '-inputFile', archive.getCanonicalPath(),
                    '-acl', getPermissions(),
                    '-overwrite', getOverwrite()
            ]
            standardOutput output
            errorOutput error
            ignoreExitValue ignore

        }
    }

    @TaskAction
    def catalogUnarchiveTask() {

        log.debug("catalog: ${project.file(catalog).canonicalPath}")
        log.debug("catalogDir: ${product.catalogDir}")

        // Execute runcat utility.
        if (getDeleteFolder()) this.deleteFolder()

        // A failed unarchive on a non-default catalog is retried once after seeding; if that retry
        // fails, or the default catalog fails, logError logs stderr and rethrows.
        try {
            // Execute runcat utility.
            unarchive()
        } catch (Exception me) {

            // If catalog is something other than the default, then try to seed it and retry.
            if (project.file(catalog) != product.catalogDir) {
                try {
                    seedCatalog()
                    unarchive()
                } catch (Exception ce) {
                    logError(ce)
                }
            } else {
                logError(me)
            }
        } finally {
            deleteCredFiles()
        }

        // Clears captured stdout so that it is not logged again.
        flushOutput()
    }
}
