/*
 * Import task variant that adds an internal REST path ending in "/rpd", derived from restLcmPath.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Internal

@Slf4j
class LifecycleImportTask extends ImportTask {

    @Internal
    def getRestRpdPath() {
        restLcmPath + "/rpd"
    }

}
