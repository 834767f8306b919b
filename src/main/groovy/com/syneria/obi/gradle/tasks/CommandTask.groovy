/*
 * Base for tasks that run external commands, collecting their stdout and stderr in in-memory
 * buffers that subclasses log and reset after each step.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option

/**
 * Base task that captures the standard and error output of executed commands.
 */

@Slf4j
class CommandTask extends BaseTask {

    static final String EXTENSION = 'obi'


    @Input
    @Option(description = "When specified, ignore errors returned from APIs or utilities.", option = 'ignore-errors')
    boolean ignore = false

    @Internal
    Object output = new ByteArrayOutputStream()

    @Internal
    Object error = new ByteArrayOutputStream()

    def flushOutput() {
        log.info(output.toString())
        output.reset()
    }

    /**
     * Logs and clears captured stderr, then rethrows so the caller still fails.
     */
    def logError(Exception e) {
        log.info(error.toString())
        error.reset()

        // Throw original exception.
        throw e
    }

    /**
     * Passing keep as true leaves stdout buffered for a later log.
     */
    def logInfo(Boolean keep = false) {
        log.info('Standard out:')
        log.info(output.toString())

        if (!keep)
        output.reset()
    }
}
