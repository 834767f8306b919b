/*
 * Pushes the Git repository at the root project directory to a remote, which defaults to 'origin'.
 * Credentials are supplied only when a username or password option is given. Otherwise Grgit opens
 * the repository without explicit credentials.
 */
package com.syneria.obi.gradle.tasks

import org.ajoberstar.grgit.Credentials
import org.ajoberstar.grgit.Grgit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GitPushTask extends DefaultTask {

    @Input @Optional
    @Option(description = 'The username to use for pushing to the server.', option = 'username')
    String username

    @Input @Optional
    @Option(description = 'The password for the username used to use for pushing to the server.', option = 'password')
    String password

    @Input
    @Option(description = "The remote Git repository to push to. Can be a URL or a name, "+
            "such as 'origin'. Defaults to 'origin'.", option = 'remote')
    String remote = 'origin'

    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.obi.gradle.tasks.GitPushTask')

    @Internal
    def getGit() {

        // user/password may be null
        if(username || password)
            // Groovy truth treats null and empty strings as false, so credentials are built when
            // either value is non-empty, even if the other is null.
            Grgit.open(dir: project.rootDir, creds: new Credentials(username,password))
        else
            Grgit.open(dir: project.rootDir)
    }

    @TaskAction
    def gitPush() {

        // `remote` may be a remote name or a URL.
        git.withCloseable { it.push(remote: remote) }

    }

}
