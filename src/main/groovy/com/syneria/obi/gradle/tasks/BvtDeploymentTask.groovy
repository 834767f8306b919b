/*
 * Gradle task that delegates a deployment run, named by deployment, to the assigned Server with
 * config, dir and ignore passed unchanged.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BvtDeploymentTask extends DefaultTask {

    /**
     * Deployment identifier.
     */
    @Input
    String deployment

    @InputFile
    File config

    @Internal
    File dir

    @Input
    Boolean ignore = true

    /**
     * Marked internal so the Server object is not part of the task's input fingerprint; it must be
     * assigned before the action runs.
     */
    @Internal
    Server product

    private static final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.BvtDeploymentTask')

    @OutputDirectory
    def getResultsDir() {
        return new File(dir, 'Results')
    }

    @TaskAction
    def bvtDeployment() {
        product.bvtDeployment(config, deployment, dir, ignore)
    }


}
