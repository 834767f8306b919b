/*
 * Refreshes target as a copy of dir and then runs the inherited archive step, with getCatalog
 * overridden to hand back dir as the catalog.
 */
package com.syneria.obi.gradle.tasks

import org.gradle.api.GradleException
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CatalogBuildTask extends CatalogArchiveTask {

    @OutputDirectory
    File target

    @Optional
    @InputDirectory
    File dir

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogBuildTask')

    @Override
    @Internal
    Object getCatalog() {
        // A missing source surfaces here as a GradleException; createCatalog deletes target before
        // reaching this, so target is already gone by then.
        if (!dir?.exists()) {
            throw new GradleException("Source '${dir}' does not exist.")
        }
        dir
    }

    Object createCatalog() {
        project.delete(target)
        project.copy {
            from catalog
            into target
        }
    }

    @TaskAction
    Object createBinaryTask() {
        // The copy must finish before archiving starts.
        createCatalog()
        catalogArchive()
    }

}
