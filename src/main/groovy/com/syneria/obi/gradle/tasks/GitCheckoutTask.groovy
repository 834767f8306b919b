/*
 * Checks out a branch in the Git repository at the root project directory. The branch name first
 * goes through Utils.getModifiedBranch to a Grgit checkout. If that checkout raises a conflict,
 * the task runs the git command line with the unmodified branch name instead. Output from that
 * command goes into the Audit object, which also records any exec failure before it fails the
 * task.
 */
package com.syneria.obi.gradle.tasks

import com.syneria.common.Audit
import com.syneria.common.Utils
import org.ajoberstar.grgit.Grgit
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.process.internal.ExecException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GitCheckoutTask extends DefaultTask {

    @Input
    @Option(description = 'branch name to check out.', option = 'branchName')
    String branchName

    @Internal
    Audit audit = new Audit()

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.GitCheckoutTask')

    @Internal
    def getGit() {
        // Each access to `git` opens a new repository handle, which its caller closes.
        Grgit.open(dir: project.rootDir)
    }

    @TaskAction
    def gitCheckout() {

        try {
            // Only CheckoutConflictException triggers the fallback; any other exception from the
            // checkout propagates and fails the task.
            return git.withCloseable { it.checkout(Utils.getModifiedBranch(branchName)) }
        }
        catch(CheckoutConflictException eCheckout) {
            // on a checkout conflict, fall back to the git command line with the plain branch name
            try {
                return project.exec {
                    executable 'git'
                    args "checkout", branchName
                    standardOutput audit.output
                    errorOutput audit.error
                    // Exit codes are ignored only when debug logging is on; otherwise a non-zero
                    // git exit raises ExecException, which is caught below.
                    ignoreExitValue project.getLogger().isDebugEnabled()
                }
            }
            catch(ExecException e1) {
                audit.logError( e1 )
                throw e1
            }
            finally {
                // Runs after both success and failure of the command-line fallback.
                audit.logInfo()
            }

        }

    }

}
