/*
 * Collects the standard and error output of the commands a task runs, and logs them on request.
 * logError logs the error output and the exception without rethrowing it.
 */
package com.syneria.common

import groovy.util.logging.Slf4j

@Slf4j
class Audit {

    ByteArrayOutputStream output = new ByteArrayOutputStream()

    ByteArrayOutputStream error = new ByteArrayOutputStream()

    def logInfo() {
        log.info('Standard out:')
        log.info(output.toString())
        output.reset()
    }

    def logError(Exception e) {
        log.error(error.toString())
        log.error(e.toString())
        error.reset()
    }
}
