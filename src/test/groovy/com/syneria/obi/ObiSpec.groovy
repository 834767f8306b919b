/*
 * Base of the specs: a fresh copy of the stand-in domain for each feature and, where a spec asks,
 * the stand-in server on a free port serving that copy; a project built with ProjectBuilder that applies
 * com.syneria.obi by id and points obi at them; tasks run as the README's start runs them.
 */
package com.syneria.obi

import com.syneria.obi.gradle.Start
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.TempDir

abstract class ObiSpec extends Specification {

    @Shared File domain
    @Shared Process server
    @Shared int port
    @TempDir File work

    boolean getNeedsServer() { false }

    def setupSpec() {
        domain = File.createTempDir('obi-domain', '')
        port = new ServerSocket(0).withCloseable { it.localPort }
        if (needsServer) {
            def builder = new ProcessBuilder('stubs/server/start.sh').redirectErrorStream(true)
            builder.environment().putAll(OBI_DOMAIN: domain.path, OBI_STUB_PORT: port as String)
            server = builder.start()
            assert server.inputStream.newReader().readLine().startsWith('Stand-in BI server')
        }
    }

    def setup() {
        domain.deleteDir()
        domain.mkdirs()
        assert ['cp', '-r', 'stubs/domain/.', domain.path].execute().waitFor() == 0
    }

    def cleanupSpec() {
        server?.destroy()
        domain.deleteDir()
    }

    Project newProject() {
        def project = ProjectBuilder.builder().withProjectDir(work).build()
        project.pluginManager.apply('com.syneria.obi')
        project.obi.with {
            domainHome = domain.path
            biHost = 'localhost'
            biPort = port
            adminUser = 'weblogic'
            adminPassword = 'Admin123'
            testUser = 'tester'
            testPassword = 'Test123'
        }
        project
    }

    void run(Task task, String... options) {
        options.each { Start.setOption(task, it) }
        Start.run(task, [] as Set)
    }

    File getCatalog() {
        new File(domain, 'bidata/service_instances/ssi/metadata/content/catalog')
    }

    File getLiveRepository() {
        new File(domain, 'bidata/service_instances/ssi/metadata/datamodel/rpd/default.rpd')
    }
}
