/*
 * Imports one folder from a catalog archive into the offline catalog kept in SCM. In full-sync
 * mode it clears that folder in the catalog itself and force-unarchives over it. Otherwise it
 * clears the temporary catalog, unarchives there and records the folder's files as a baseline. It
 * then unarchives into the real catalog in 'old' mode and deletes every file under the folder that
 * is missing from the baseline.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.file.FileTree
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Converts a previously archived Presentation Catalog to an offline catalog in SCM.
 *
 */
class CatalogSource extends CatalogOffline {

    @Input
    @Option( option = 'full-sync', description = "When specified, presentation catalog access is in offline mode. NOTE: this requires local server access.")
    boolean fullSync = false

    @Input
    @Option(option = "folder", description = "The catalog folder to import into source.")
    String folder

    CatalogSource() {
        description = "Convert a staged catalog archive file to an offline catalog in SCM."
        group = 'OBI export'
    }

    @OutputDirectory
    File getCatalog(){
        project.file(catalogPath)
    }

    @InputFile
    File getArchive(){
        project.file(archivePath)
    }

    @TaskAction
    def catalogSource(){

        List baseline = []

        offlineDelete( fullSync ? catalog : tempCatalog, folder)

        if(! fullSync) {

            offlineUnarchive(archive,'preserve','force')

            // Strips each path down to its part below the folder so both trees compare equal. For
            // example, "/tmp/x/root/shared/Sales/a.xml" with folder "/shared" becomes
            // "/Sales/a.xml".
            baseline = project.fileTree(dir: tempCatalog,include: "root${folder}/**" ).collect { it.path.replaceAll(/\/.+?${folder}/,"") }

        }

        // Unarchive into the offline catalog: 'force' in full-sync mode, otherwise 'old'.
        offlineUnarchive(archive,'preserve', ( fullSync ? 'force' : 'old' ),catalog)

        if(! fullSync) {

            List revision = project.fileTree(dir: catalog,include: "root${folder}/**" ).collect { it.path.replaceAll(/\/.+?${folder}/,"") }

            // List minus drops every entry found in the baseline, leaving files present only in
            // the catalog.
            List diff = revision - baseline

            // Rebuilds absolute paths, so "/Sales/a.xml" becomes
            // "<catalog>/root/shared/Sales/a.xml".
            FileTree delete = project.files(
                    diff.collect { "${catalog}/root${folder}${it}" }
            ).asFileTree

            logger.info "Objects to delete: ${delete.files}"

            return project.delete (delete)
        }

    }
}
