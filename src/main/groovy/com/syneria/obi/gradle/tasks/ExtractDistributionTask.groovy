/*
 * Unpacks a zip from a named Gradle configuration into the build directory, renaming generic
 * current, feature and release files after the context.
 */
package com.syneria.obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

@Slf4j
class ExtractDistributionTask extends DefaultTask {

    @Input String context

    @Input String appendix

    @Input Boolean emptyDirs = false
    
    @TaskAction
    def extract() {

        project.copy {

            // Takes the first file of the context configuration whose path holds the appendix
            // followed later by .zip, e.g. appendix 'release' matches '/libs/app-release-1.0.zip'.
            from project.zipTree(project.configurations.getByName(context).find { File file ->
                file.absolutePath =~ ".*${appendix}.*\\.zip"
            })

            into project.buildDir

            rename 'current.rpd', "${context}.rpd"
            rename 'current.catalog', "${context}.catalog"
            rename 'feature-diff.txt', "${context}-diff.txt"
            rename 'feature-undiff.txt', "${context}-undiff.txt"
            rename 'feature-patch.xml', "${context}-patch.xml"
            rename 'feature-unpatch.xml', "${context}-unpatch.xml"
            // Release names map onto the same targets as feature names, e.g. both feature-diff.txt
            // and release-diff.txt become <context>-diff.txt.
            rename 'release-diff.txt', "${context}-diff.txt"
            rename 'release-undiff.txt', "${context}-undiff.txt"
            rename 'release-patch.xml', "${context}-patch.xml"
            rename 'release-unpatch.xml', "${context}-unpatch.xml"

            // move the catalog from 'current' into a folder named after the context
            eachFile { details ->
                details.path = details.path.replaceAll('catalog/current/', "catalog/${context}/")
            }

            // Empty directories from the archive are copied only when emptyDirs is true.
            includeEmptyDirs = emptyDirs

        }

    }

}
