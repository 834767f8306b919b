/*
 * Exercises the Git tasks on real repositories that Grgit creates under the spec's temp dir. The
 * first feature commits and pushes to a bare origin and then checks out a remote branch. The
 * second shows that a checkout a dirty work tree blocks fails the task. The last feature maps
 * branch names to checkout arguments through Utils.getModifiedBranch.
 */
package com.syneria.obi

import com.syneria.common.Utils
import com.syneria.obi.gradle.tasks.GitCheckoutTask
import com.syneria.obi.gradle.tasks.GitCommitTask
import com.syneria.obi.gradle.tasks.GitPushTask
import org.ajoberstar.grgit.Grgit
import org.gradle.process.internal.ExecException

class GitSpec extends ObiSpec {

    def "commits, pushes and checks out a remote branch as a local one"() {
        given:
        def origin = Grgit.init(dir: new File(work, 'origin'), bare: true)
        def seed = Grgit.clone(dir: new File(work, 'seed'), uri: origin.repository.rootDir.toURI().toString())
        new File(work, 'seed/readme.txt').text = 'seed'
        seed.add(patterns: ['readme.txt'])
        seed.commit(message: 'seed')
        seed.push()
        // Pushing after creating 'feature' publishes it on origin, so the clone made below has
        // origin/feature for the checkout task to turn into a local branch.
        seed.checkout(branch: 'feature', createBranch: true)
        seed.push()
        // newProject builds the project in work, and the tasks act on that folder, so work must
        // point at the clone before newProject is called.
        work = new File(work, 'clone')
        Grgit.clone(dir: work, uri: origin.repository.rootDir.toURI().toString())
        def project = newProject()
        new File(work, 'content.txt').text = 'content'
        def commit = project.tasks.create('commit', GitCommitTask) {
            message = 'Add content'
            committer = 'Builder'
            email = 'builder@example.test'
            add = true
            commitPath = '.'
        }

        when:
        run(commit)
        run(project.tasks.create('push', GitPushTask))
        run(project.tasks.create('checkout', GitCheckoutTask), '--branchName=origin/feature')

        then:
        origin.log(maxCommits: 1)[0].shortMessage == 'Add content'
        origin.log(maxCommits: 1)[0].committer.email == 'builder@example.test'
        Grgit.open(dir: work).branch.current().name == 'feature'
        // readme.txt comes from the seed commit that feature holds, while content.txt was
        // committed after feature was pushed, so its absence shows that the work tree switched
        // branches.
        new File(work, 'readme.txt').exists() && !new File(work, 'content.txt').exists()
    }

    def "a checkout that local changes block fails the task"() {
        given:
        def repo = Grgit.init(dir: work)
        new File(work, 'file.txt').text = 'one'
        repo.add(patterns: ['file.txt'])
        repo.commit(message: 'one')
        def start = repo.branch.current().name
        repo.checkout(branch: 'other', createBranch: true)
        new File(work, 'file.txt').text = 'two'
        repo.commit(message: 'two', all: true)
        repo.checkout(branch: start)
        // This uncommitted edit clashes with other's version of file.txt, so Git refuses the
        // switch. The task must then raise ExecException and leave the current branch as it was.
        new File(work, 'file.txt').text = 'local'

        when:
        run(newProject().tasks.create('checkout', GitCheckoutTask), '--branchName=other')

        then:
        thrown(ExecException)
        repo.branch.current().name == start
    }

    def "branch names map to checkout arguments"() {
        // 'origin/feature' yields a new local branch 'feature' started at the remote one, while
        // 'release/1.0' is passed through as the branch alone.
        expect:
        Utils.getModifiedBranch(name) == arguments

        where:
        name             | arguments
        'origin/feature' | [branch: 'feature', startPoint: 'origin/feature', createBranch: true]
        'release/1.0'    | [branch: 'release/1.0']
    }
}
