/*
 * Gradle task that copies variable definitions out of a source metadata tree, optionally compiles
 * that tree into a binary repository, and optionally exports an XML customization file from the
 * binary. Every path comes from `source` or `barDir` through chained getters. The action runs the
 * variable sync first, then the build when mode is 'dir', then the XML export when includeXml is
 * set.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class BarBuildTask extends DefaultTask {

    @Input
    @Option(description = 'Use this option to include an single XML-file representation of the repository in tbe BAR file.', option = 'includexml')
    boolean includeXml

    @Input
    Boolean ignore = false

    @Internal
    Server product

    @OutputDirectory
    File barDir

    @OutputDirectory
    File varDir

    @InputDirectory
    File source

    @Input
    String mode = 'mds'

    @Input
    String password

    /**
     * Each call creates a new Lifecycle from product, so the retry below works on a fresh
     * instance.
     */
    @Internal
    def getLifecycle(){
        new Lifecycle(product)
    }

    @InputDirectory
    def getSourceRepositoryDir() {
        new File(source,'datamodel/rpd')
    }

    @OutputDirectory
    def getBuildRepositoryDir() {
        new File(barDir,'datamodel/rpd')
    }

    @OutputDirectory
    def getCustomizationDir() {
        new File(barDir,'datamodel/customizations/default')
    }

    @InputDirectory
    def getMdsDir() {
        // The leading slash still resolves as a child of sourceRepositoryDir.
        new File(sourceRepositoryDir,'/default')
    }

    @OutputFile
    def getBinary() {
        new File(buildRepositoryDir,'default.rpd')
    }

    @OutputFile
    def getXml() {
        new File(customizationDir,'default_diff.xml')
    }

    @Internal
    def getVarSourceDir() {
        project.file("${mdsDir}/oracle/bi/server/base/Variable")
    }

    def syncVariables() {

        // Sync runs only when the Variable directory exists; Gradle's sync also removes anything
        // in varDir that is absent from the source.
        if (varSourceDir.exists()) {
            log.info("Copying variables to ${varDir.path}")
            project.sync {
                from varSourceDir
                into varDir
            }
        }
    }

    @TaskAction
    def barBuildTask() {

        syncVariables()

        // With the default mode 'mds', this block is skipped and only the sync and optional XML
        // steps run.
        if (mode == 'dir') {

            log.info "Binary repository '${binary}' creating..."

            // if the build fails, retry it with the flag turned off
            try {
                getLifecycle().metadataBuild mdsDir, binary, password, mode, true, ignore
            }
            catch (Exception e) {
                // Any Exception from the first attempt triggers this one; a failure here is not
                // caught and fails the task.
                getLifecycle().metadataBuild mdsDir, binary, password, mode, false, ignore
            }

            log.info "Binary repository '${binary}' created."

        }

        if (includeXml) {
            log.info "Customizations file '${xml}' creating..."
            // Reads the binary repository as input and passes the extra flags as a list.
            getLifecycle().metadataXml binary, xml, password, 'xml', ignore, ['-N','-X']
            log.info "Customizations file '${xml}' created."
        }
    }
}
