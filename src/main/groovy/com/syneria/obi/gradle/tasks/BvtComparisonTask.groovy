/*
 * Gradle task that delegates a comparison of a baseline and a revision result set to the assigned
 * Server, passing config, both identifiers, dir and ignore unchanged. The two getters derive the
 * result folders under dir so Gradle tracks them as input directories.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BvtComparisonTask extends DefaultTask {

    /**
     * Baseline results identifier.
     */
    @Input
    String baseline

    /**
     * Revision results identifier.
     */
    @Input
    String revision

    @InputFile
    File config

    @Internal
    File dir

    @Input
    Boolean ignore = true

    @Internal
    Server product

    private static final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.BvtComparisonTask')

    @InputDirectory
    def getBaselineDir() {
        // For dir /work and baseline v1 this yields /work/Results/v1.
        return new File(dir, "Results/${baseline}")
    }

    @InputDirectory
    def getRevisionDir() {
        return new File(dir, "Results/${revision}")
    }

    @TaskAction
    def bvtComparison() {
        product.bvtComparison(config, baseline, revision, dir, ignore)
    }


}
