/*
 * A Gradle task that compares a current and a previous repository file through a Lifecycle built
 * from the configured Server, and writes whichever optional output files are set. The task action
 * runs the patch, unpatch, compare and merge steps in that order, and each step returns null when
 * its output file is unset. The merge step applies the patch file, so it relies on the patch step
 * having already run. When the root project has the analytics plugin applied, each parsed line of
 * the compare or decision file becomes one analytics record. Each record holds the build header
 * plus project and server details.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.obi.Lifecycle
import com.syneria.obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MetadataCompareTask  extends DefaultTask {

    @Input
    Boolean ignore = false

    @InputFile
    File current

    @InputFile
    File previous

    @Input
    String password

    @Input
    String context

    @Input @Optional
    String previousPassword

    /**
     * Groovy truth applies here, so a null or empty previousPassword falls back to the main
     * password.
     */
    def getPreviousPassword() {
        return previousPassword ?: password
    }

    @OutputFile @Optional
    File patch

    @OutputFile @Optional
    File unpatch

    @OutputFile @Optional
    File compare

    @OutputFile @Optional
    File merge

    @OutputFile @Optional
    File decision

    @Internal
    Server product

    @Internal
    def getLifecycle() {
        // A new Lifecycle is built on every access and wraps whatever product holds at that
        // moment.
        return new Lifecycle(this.product)
    }

    private static final transient Logger log = LoggerFactory.getLogger("com.syneria.obi.gradle.tasks.MetadataCompareTask")

    def createPatch() {

        if (patch) {
            // previous goes before current, so the patch moves from previous to current.
            return lifecycle.metadataCompare(this.patch, this.password, this.previous, this.current, getPreviousPassword(), ignore)
        }
        else {
            return null
        }

    }

    def createUnpatch() {

        if (unpatch) {
            // current and previous, and their passwords, are swapped relative to createPatch, so
            // this file reverses that patch.
            return lifecycle.metadataCompare(this.unpatch, getPreviousPassword(), this.current, this.previous, this.password, ignore)
        }
        else {
            return null
        }

    }

    def createMerge() {

        if (merge) {

            // The patch file is applied against previous, with merge and decision as outputs and
            // "upgrade" passed through unchanged.
            lifecycle.metadataPatch(patch, getPreviousPassword(), previous, merge, decision, previous, "upgrade", ignore)

            // Without the analytics plugin the merge still runs, but nothing is recorded and null
            // is returned.
            if (project.rootProject.plugins.findPlugin('com.syneria.gradle-analytics')) {

                if (decision) {
                    return decision.eachLine { String line, Integer count ->

                        // the first two lines of the decision file are headers
                        if (count != 1 && count != 2) {

                            // Fields may not contain commas, and the fourth field is optional. For
                            // example, "Table,Sales,Dropped,Accept" yields type Table, name Sales,
                            // description Dropped and decision Accept. Lines that do not match are
                            // skipped, because find only calls the closure on a match.
                            line.find(/([^\,]+)(\,)([^\,]+)(\,)([^\,]+)(\,)?([^\,]+)?/) { all, type, com1, name, com2, description, com3, decisionMade ->

                                return project.rootProject.extensions.analytics.writeAnalytics(project.extensions.obi.decisionFileName, project.rootProject.buildDir, project.rootProject.extensions.analytics.getBuildHeader() << [
                                        "projectname"     : project.displayName,
                                        "projectdir"      : project.projectDir.path,
                                        "builddir"        : project.buildDir.path,
                                        "buildfile"       : project.buildFile.path,
                                        "domainhome"      : product.domainHome,
                                        "serviceinstance" : product.serviceInstance,
                                        "buildgroup"      : context,
                                        "type"            : type,
                                        "name"            : name,
                                        "description"     : description,
                                        "decision"        : decisionMade,
                                        "decisiondate"    : new Date(decision.lastModified()).format('yyyy-MM-dd HH:mm:ss'),
                                        "linenumber"      : count - 2

                                ])

                            }

                        }

                    }

                }
                else {
                    return null
                }

            }
            else {
                return null
            }

        }
        else {
            return null
        }

    }

    def createCompare() {

        // If I have a compare file defined, then we want to capture the results of the analytics
        if (compare) {

            // write the metadata diff into the compare file
            lifecycle.metadataDiff(compare, this.password, this.previous, this.current, getPreviousPassword(), ignore)

            // Unlike the decision file, no header lines are skipped here, so linenumber equals the
            // raw line count.
            if (project.rootProject.plugins.findPlugin('com.syneria.gradle-analytics')) {

                return compare.eachLine { String line, Integer count ->

                    log.debug "Compare file entered."

                    // Four comma-free fields are required and a fifth is optional, defaulting to
                    // ''. In objectname, quotes are stripped and then ".." collapses to ".", so
                    // "A".."B" becomes A.B.
                    line.find(/([^\,]+)(\,)([^\,]+)(\,)([^\,]+)(\,)([^\,]+)(\,)?([^\,]+)?/) { all, object, com1, chgType, com2, obType, com3, cat, com4, misc ->
                        return project.rootProject.extensions.analytics.writeAnalytics(project.extensions.obi.metadataFileName, project.rootProject.buildDir, project.rootProject.extensions.analytics.getBuildHeader() << [
                                "projectname"       : project.displayName,
                                "projectdir"        : project.projectDir.path,
                                "builddir"          : project.buildDir.path,
                                "buildfile"         : project.buildFile.path,
                                "domainhome"        : product.domainHome,
                                "serviceinstance"   : product.serviceInstance,
                                "buildgroup"        : context,
                                "objectname"        : object.replaceAll('(\"+)', '').replaceAll('(\\.\\.)', '.'),
                                "changetype"        : chgType,
                                "objecttype"        : obType,
                                "objectcategory"    : cat,
                                "objectmisc"        : misc ?: '',
                                "comparedate"       : new Date(compare.lastModified()).format('yyyy-MM-dd HH:mm:ss'),
                                "linenumber"        : count

                        ])

                    }

                }

            }
            else {
                return null
            }

        }
        else {
            return null
        }

    }

    /**
     * The order matters because createMerge applies the patch file that createPatch writes.
     */
    @TaskAction
    def compare() {

        createPatch()
        createUnpatch()
        createCompare()
        createMerge()

    }

}
