/*
 * Gradle task that rebuilds a BAR source directory from an unpacked BAR directory, keeping the
 * repository binary or diff XML only in the matching mode. In 'dir' mode it then writes an MDS-XML
 * directory from the binary through Lifecycle, and restores saved Variable files whose definitions
 * differ only in their value. The restore has to run after that conversion, because it reads the
 * Variable directory the conversion creates.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Utils
import com.syneria.obi.Lifecycle
import com.syneria.obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

@Slf4j class BarSourceTask extends DefaultTask {

    @Input
    Boolean resetVariables

    @Input
    Boolean ignore = false

    @Internal
    File varDir

    @Internal
    Server product

    @Internal
    def getLifecycle() {
        // A new Lifecycle is built from product on every access.
        new Lifecycle(product)
    }

    // Unpacked BAR directory that is copied into the BAR source directory
    @InputDirectory File barDir

    @OutputDirectory File source

    // Metadata source for repository
    @Input String mode = "mds"

    @Input String password

    @Internal
    def getSourceRepositoryDir() {
        new File(source, "datamodel/rpd")
    }

    @Internal
    def getBuildRepositoryDir() {
        new File(barDir, "datamodel/rpd")
    }

    @Internal
    def getMdsDir() {
        // Java's File constructor treats the leading slash in the child path as relative, so this
        // resolves to sourceRepositoryDir/default.
        new File(sourceRepositoryDir, "/default")
    }

    @Internal
    def getBinary() {
        new File(buildRepositoryDir, "default.rpd")
    }

    @Internal
    def getVarSourceDir() {
        project.file("${mdsDir}/oracle/bi/server/base/Variable")
    }

    // Returns the CDATA content of the variable's ExprText element, or null if there is none
    def getVariableValue(File file) {
        // The value group stops at the first ']', so a value containing ']' does not match. find
        // returns the closure's result for the first match, or null when there is none.
        file.text.find(/(?ms)(.*)(<ExprText><!\[CDATA\[)([^\]]*)(]]><\/ExprText>)(.*)/) {
            all, rest1, pre, value, post, rest2 ->
                log.debug "variable value: $value"
                value
        }
    }

    // Variables should be reset if *.mdsxml differs from RPD original
    // * Take all Variable files in TRASH
    // ** Find file that matches relative path from TRASH in Source
    // *** Compare TRASH and Source file Contents #1 and #3 (they should match)
    // **** Conditional: DON'T copy variable if it doesn't exist in source
    // ***** Replace Variables
    // Check to see if Variables should be reset
    // -- This WILL NOT update any data value in Variables
    def resetVariableMetadata() {
        if (resetVariables && mode == 'dir' && varDir.exists() && varSourceDir.exists()) {
            // eachFile visits only the direct children of varDir, not nested directories.
            varDir.eachFile { varFile ->
                def varSourceFile = Utils.getModifiedFile(varFile, varSourceDir)

                // Copy saved Variable back into current BAR source if it matches saved
                if (varSourceFile.exists() && getVariableValue(varFile) && varFile.text != varSourceFile.text &&
                        varFile.text.replace("<![CDATA[${getVariableValue(varFile)}]]>", "") == varSourceFile.text.replace("<![CDATA[${getVariableValue(varSourceFile)}]]>", "")
                ) {
                    // A file is copied only when the source file exists, the saved value is
                    // non-empty, the texts differ, and they are identical once each value is
                    // removed. For example, a saved CDATA value 'A' and a source value 'B' differ
                    // only by that value, so the saved file is copied. Only the value's CDATA
                    // section is removed, not other occurrences of the value string.
                    log.debug "Variable defintion of ${varFile.path} matches ${varSourceFile.path}."
                    project.copy {
                        from varFile
                        into varSourceFile.parentFile
                    }
                }
            }
        }
    }

    @TaskAction
    def barSourceTask() {
        // Delete source directory
        project.delete source

        // Copy output-dir RPD source to specified directory
        project.copy {
            from barDir
            into source

            // Filter content based on input variable 'mode'
            exclude mode != 'bin' ? "**/default.rpd" : ""
            // In 'bin' mode default.rpd is kept and in 'xml' mode default_diff.xml is kept. The
            // other file is excluded, and an empty pattern is passed for the kept one.
            exclude mode != 'xml' ? "**/default_diff.xml" : ""
            // Directories left empty by the exclusions are not created in source.
            includeEmptyDirs = false
        }

        log.info "BAR source directory ${source.canonicalPath} created."

        if (mode == 'dir') {
            // The binary is read from barDir, because in 'dir' mode default.rpd is excluded from
            // source.
            lifecycle.metadataSource binary, mdsDir, password, mode, ignore
            log.info "MDS-XML directory ${mdsDir} created."

            // Variables should be reset if *.mdsxml differs from RPD original
            // * Take all Variable files in TRASH
            // ** Find file that matches relative path from TRASH in Source
            // *** Compare TRASH and Source file Contents #1 and #3 (they should match)
            // **** Conditional: DON'T copy variable if it doesn't exist in source
            // ***** Replace Variables
            resetVariableMetadata()
        }

    }

}
