/*
 * Gradle task that turns a catalog diff into a patch with product.catalogCreatePatch and then
 * applies that patch with product.catalogApplyPatch, writing the result to outfile. The patch file
 * is written by the first call and read by the second, so they must run in this order.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Creates a catalog patch from a diff and applies it.
 */
public class CatalogMergeTask extends DefaultTask {

    @Internal
    Server product

    @Input
    Boolean ignore = false

    @InputFile
    File diff

    @OutputFile
    File outfile

    @OutputFile
    File patch

    /**
     * Untyped and optional, so the value, or null, is passed through to catalogCreatePatch.
     */
    @InputDirectory
    @Optional
    def catalog

    private static transient final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogMergeTask')

    @TaskAction
    def catalogMergeTask() {

        product.catalogCreatePatch(diff, patch, catalog, ignore)

        product.catalogApplyPatch(patch, outfile, ignore)

    }

}
