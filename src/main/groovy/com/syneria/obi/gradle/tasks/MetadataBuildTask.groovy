/*
 * Builds a metadata repository through a Lifecycle wrapping product, reading from a source that
 * mode selects: the bin or xml file, or the dir directory. The task action builds target from that
 * source, then mirrors the Variable folder in dir mode, then writes buildXml if set, and finally
 * builds projectRpd when projectName is given.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataBuildTask extends DefaultTask {

    @Internal
    Boolean ignore = false
    @Input
    String password
    @Input
    String mode = 'dir' // 'dir' | 'xml' | 'bin'

    @Input
    @Optional
    String projectName
    @Input
    Boolean validate

    @OutputFile
    File target
    @OutputFile
    File projectRpd
    @OutputFile
    @Optional
    File buildXml

    @Internal
    Server product

    @Optional
    @Input  // Only used in 'xml' mode
    String xml

    @Optional
    @Input  // Only used in 'bin' mode
    String bin

    @Optional
    @Input  // Only used in 'dir' mode
    String dir

    @OutputDirectory
    File varDir

    @InputFile
    @Optional
    def getSourceFile() {
        // A null result lets getRepository fall back to getSourceDir in dir mode.
        if (mode == 'bin') {
            project.file(bin)
        } else if (mode == 'xml') {
            project.file(xml)
        } else {
            null
        }
    }

    @InputDirectory
    @Optional
    def getSourceDir() {
        (mode == 'dir') ? project.file(dir) : null
    }

    @Internal
    def getVarSourceDir() {
        // This goes through getRepository, so it throws when the source is missing.
        project.file("${repository}/oracle/bi/server/base/Variable")
    }

    /**
     * Returns the repository for {@code mode}.
     * @return A {@link File} object of either the bin or xml repository file, or the repository directory.
     */
    @Internal
    def getRepository() {

        def source = this.sourceFile ?: this.sourceDir

        // Fails with a message naming the missing path before any build step runs.
        if (!source.exists()) {
            throw new GradleException("Source '${source}' does not exist.")
        }

        return source
    }

    @Internal
    def getLifecycle() {
        // A new Lifecycle is created on each access, so no state is kept between calls.
        new Lifecycle( product )
    }

    /**
     * Copy the contents of the Variable directory.
     */
    def syncVariables() {
        // Because && short-circuits, the Variable path is only resolved in dir mode.
        if (mode == 'dir' && this.varSourceDir.exists()) {
            log.info( "Copying variables to ${this.varDir.path}" )
            // sync makes varDir an exact mirror and deletes files absent from the source.
            return project.sync {
                from this.varSourceDir
                into this.varDir
            }
        } else {
            null
        }
    }

    def buildXmlFile() {

        // Create the XML file from the binary
        if (buildXml && mode != 'xml') {
            // In bin and dir modes, the XML is exported from the just-built target, passing -N and
            // -X through.
            return lifecycle.metadataXml(target, buildXml, password, 'xml', ignore, ['-N', '-X'])
        } else if (buildXml && mode == 'xml') {
            // In xml mode, the source is already XML, so it is copied beside buildXml under
            // buildXml's name.
            return project.copy {
                from this.repository
                into this.buildXml.parentFile
                rename { this.buildXml.name }
            }
        } else {
            return null
        }

    }

    def buildProjectRpd() {

        lifecycle.metadataBuildProject(target, password, projectRpd, projectName, ignore)

    }

    @TaskAction
    def buildBinaryTask() {

        // This must run first, because the XML export and the project build both read target.
        lifecycle.metadataBuild(repository, target, password, mode, validate, ignore)
        syncVariables()
        buildXmlFile()

        if(projectName) buildProjectRpd()

    }


}
