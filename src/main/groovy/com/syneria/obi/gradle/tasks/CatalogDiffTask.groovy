/*
 * Gradle task that compares two catalog directories and writes a forward diff and a reverse
 * undiff, both through Lifecycle.catalogDiff on the configured Server, with the same verbosity,
 * folder, skipFolder and ignore settings.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Builds the diff and the undiff between a current and a previous catalog.
 */
public class CatalogDiffTask extends DefaultTask {

    @InputDirectory
    File current

    @InputDirectory
    File previous

    @Input
    String folder = '/shared'

    @Input
    String verbosity = 'detail'

    @Input
    @Optional
    String skipFolder

    @OutputFile
    File diff

    @OutputFile
    File undiff

    @Input
    Boolean ignore = false

    @Internal
    Server product

    @Internal
    def output = new ByteArrayOutputStream()

    @Internal
    def error = new ByteArrayOutputStream()

    private static transient final Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.CatalogDiffTask')

    /**
     * Builds a new Lifecycle from product on each access, so product must be set before the task
     * action runs.
     */
    @Internal
    def getLifecycle(){
        return new Lifecycle(product)
    }

    /**
     * The second call swaps current and previous, so undiff describes the change from current back
     * to previous.
     */
    @TaskAction
    def createDiff() {

        // build the diff
        lifecycle.catalogDiff(current, previous, diff, verbosity, folder, skipFolder, ignore)

        // build the undiff
        lifecycle.catalogDiff(previous, current, undiff, verbosity, folder, skipFolder, ignore)

    }

}
