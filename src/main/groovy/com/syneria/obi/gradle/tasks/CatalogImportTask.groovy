/*
 * Overwrites a server catalog with parts of an exported catalog, then mirrors one content folder.
 * Two copies run first: one for root.atr alone, and one for the folder's .atr and the system
 * entries (metadata, privileges, spatial metadata, global variables, version). Copies only add or
 * overwrite files in product.catalogDir. The final sync then makes root/<folder> match the export,
 * deleting target files there that the export lacks, so it is limited to that one folder.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * CatalogImportTask will overwrite BI Server catalog directories with any files found in a source location, and synchronize the content folder.
 *
 * This task will first copy the root.atr file
 */
@Slf4j
public class CatalogImportTask extends ServerTask {

    /**
     * Required. The content folder to be synchronized.
     */
    @Input
    String folder

    /**
     * Required. The exported catalog to be added to the target server catalog root.
     */
    @InputDirectory
    File catalog

    @TaskAction
    public def catalogImportTask() {

        log.info "Catalog synchronize mode"
        log.debug "Catalog content folder: $folder"

        // ibot requires write to the root.atr file
        // use copy task since sync requires !empty
        if (!"${product.getCatalogDir()}/root.atr") {
            project.copy {
                from catalog
                into product.getCatalogDir()
                include 'root.atr'
            }
        }

        // ensure system directories and metadata content
        project.copy {
            from catalog
            into product.catalogDir

            include "${folder}.atr"
            include 'root.atr'

            include 'root/system.atr'

            include 'root/system/metadata/**'
            include 'root/system/metadata.atr'

            include 'root/system/privs/**'
            include 'root/system/privs.atr'

            include 'root/system/spatialmetadata/**'
            include 'root/system/spatialmetadata.atr'

            include 'root/system/globalvariables/**'
            include 'root/system/globalvariables.atr'

            include 'root/system/version'
            include 'root/system/version.atr'
        }

        // synchronize the arbitrary content folder
        project.sync {
            from "$catalog/root/$folder"
            into "${product.getCatalogDir()}/root/$folder"
            include '*/**'
        }
    }

}
