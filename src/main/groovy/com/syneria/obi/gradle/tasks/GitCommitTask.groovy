/*
 * Commits changes to the Git repository at the root project directory, with the commit message and
 * committer given as task options. When `add` is true, files matching commitPath are staged before
 * the commit. Without it, only changes that are already staged are committed. commitPath is also
 * exposed as an input directory, resolved against the project.
 */
package com.syneria.obi.gradle.tasks

import org.ajoberstar.grgit.Grgit
import org.ajoberstar.grgit.Person
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GitCommitTask extends DefaultTask {

    @Input
    @Option(description = 'Comment message for the commit.', option = 'message')
    String message

    @Input
    @Option(description = 'The name of the person making the commit.', option = 'committer')
    String committer

    @Input
    @Option(description = 'The email address of the person making the commit.', option = 'email')
    String email

    @Input
    @Option(description = "A Boolean that defines whether to automatically 'add' new and modified files to the commit.", option = 'add')
    boolean add

    @Input
    @Option(description = 'The path to commit.', option = 'commitPath')
    String commitPath

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.GitCommitTask')

    @InputDirectory
    def getCommitDir() {
        // As an @InputDirectory, this path must exist as a directory or Gradle fails validation
        // before the action runs.
        project.file(commitPath)
    }

    @Internal
    def getGit() {
        Grgit.open(dir: project.rootDir)
    }

    @TaskAction
    def gitCommit() {

        if(add)
            // commitPath is passed as a single add pattern.
            git.withCloseable { it.add(patterns:[commitPath]) }

        // The committer identity is built from the separate name and email options.
        git.withCloseable { it.commit(message: message, committer: new Person(committer, email)) }

    }

}
