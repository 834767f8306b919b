/*
 * Builds a catalog patch from a diff file and then applies it, passing both steps to the
 * configured Server. The patch file written by catalogCreatePatch is the input of
 * catalogApplyPatch, so the two calls must run in this order.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Creates a catalog patch from a diff file and applies it to the output file.
 */
class CatalogPatchTask extends DefaultTask {

    @InputFile
    File diff

    @OutputFile
    File patch

    @OutputFile
    File outfile

    /**
     * Passed unchanged to both Server calls, which decide what ignoring means.
     */
    @Input
    Boolean ignore = false

    @Internal
    Server product

    private static transient final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogPatchTask')

    @Internal
    Object getCatalogDir() {
        product.getCatalogDir()
    }

    @TaskAction
    def patchCatalogTask(){

        product.catalogCreatePatch(diff,patch,getCatalogDir(),ignore)

        product.catalogApplyPatch(patch,outfile,ignore)
    }

}
