/*
 * Runs the repository metadata tasks against the domain copy and the server that ObiSpec provides.
 * Tasks are configured in given blocks and run in order with run, and assertions read the files
 * they leave in work and the live repository. The main chain is stage, source, an edit to a
 * sourced XML file, build, compare and upload; it shows one change travelling through every step.
 * Other features cover variable restore on sourcing, XML builds, compares across passwords,
 * connection pool and variable import and export, and failure handling.
 */
package com.syneria.obi

import com.syneria.obi.gradle.tasks.ConnPoolsExportTask
import com.syneria.obi.gradle.tasks.ConnPoolsImportTask
import com.syneria.obi.gradle.tasks.MetadataBuildTask
import com.syneria.obi.gradle.tasks.MetadataCompareTask
import com.syneria.obi.gradle.tasks.MetadataSourceTask
import com.syneria.obi.gradle.tasks.MetadataStageTask
import com.syneria.obi.gradle.tasks.MetadataUploadTask
import com.syneria.obi.gradle.tasks.VariablesExportTask
import com.syneria.obi.gradle.tasks.VariablesImportTask
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.GradleException
import org.gradle.process.internal.ExecException

class MetadataSpec extends ObiSpec {

    /**
     * Returning true makes ObiSpec start the server process before these features; the upload and
     * REST paths and the live repository checks need it.
     */
    boolean getNeedsServer() { true }

    def "stages, sources, builds, compares and uploads the repository"() {
        given:
        def project = newProject()
        def stage = project.tasks.create('stage', MetadataStageTask) {
            repository = new File(work, 'current.rpd')
            password = 'Admin123'
            // The where variable rest would take a bare rest, so delegate.rest assigns the task's
            // property instead.
            delegate.rest = rest
        }
        def source = project.tasks.create('source', MetadataSourceTask) {
            binary = new File(work, 'current.rpd')
            delegate.dir = new File(work, 'mds')
            varDir = new File(work, 'vars')
            password = 'Admin123'
            resetVariables = false
        }
        def build = project.tasks.create('build', MetadataBuildTask) {
            delegate.dir = 'mds'
            target = new File(work, 'built.rpd')
            projectRpd = new File(work, 'project.rpd')
            projectName = 'SalesProject'
            buildXml = new File(work, 'built.xml')
            varDir = new File(work, 'vars')
            password = 'Admin123'
            validate = true
        }
        def compare = project.tasks.create('compare', MetadataCompareTask) {
            current = new File(work, 'built.rpd')
            previous = new File(work, 'current.rpd')
            password = 'Admin123'
            context = 'test'
            patch = new File(work, 'patch.xml')
            // A bare compare here would name the local variable being declared, so the delegate
            // prefix targets the task's property.
            delegate.compare = new File(work, 'compare.csv')
            merge = new File(work, 'merge.rpd')
            decision = new File(work, 'decision.csv')
        }
        def upload = project.tasks.create('upload', MetadataUploadTask) {
            filePath = new File(work, 'merge.rpd').path
            filePassword = 'Admin123'
        }

        when:
        run(stage)
        run(source)
        // Sourcing writes one XML file per object under mds. Renaming Revenue to Margin in
        // Sales.xml gives the build, compare and upload steps one known change to carry.
        def table = new File(work, 'mds/oracle/bi/server/base/LogicalTable/Sales.xml')
        table.text = table.text.replace('<LogicalColumn name="Revenue"/>', '<LogicalColumn name="Margin"/>')
        run(build)
        run(compare)
        // The spread adds --use-rest only in the rest row; run hands each option to
        // Start.setOption before running the task.
        run(upload, *(rest ? ['--use-rest'] : []))

        then:
        new File(work, 'vars/CurrentYear.xml').exists()
        new File(work, 'built.xml').text.contains('Margin')
        // The project file must list Sales.xml as an '@@ ' line and hold no variable.
        new File(work, 'project.rpd').text.contains('@@ oracle/bi/server/base/LogicalTable/Sales.xml')
        !new File(work, 'project.rpd').text.contains('Variable')
        // Exactly one changed object is expected: the Sales logical table that the edit above
        // touched.
        new File(work, 'compare.csv').text == '"Sales",Modified,LogicalTable,base\n'
        // Upload replaced the domain's live repository, so the edited column is visible there.
        liveRepository.text.contains('<LogicalColumn name="Margin"/>')

        where:
        rest << [false, true]
    }

    def "sourcing restores a saved variable value that also occurs in the variable's name"() {
        given:
        def vars = new File(work, 'vars')
        vars.mkdirs()
        // The saved value 'Sales' is also part of the name 'SalesDSN'. With resetVariables set,
        // sourcing must put this value back into the CDATA without disturbing the name.
        new File(vars, 'SalesDSN.xml').text = '<Variable name="SalesDSN" type="repository">\n  <Expr><ExprText><![CDATA[Sales]]></ExprText></Expr>\n</Variable>\n'
        def task = newProject().tasks.create('source', MetadataSourceTask) {
            binary = liveRepository
            delegate.dir = new File(work, 'mds')
            varDir = vars
            password = 'Admin123'
            resetVariables = true
        }

        when:
        run(task)

        then:
        new File(work, 'mds/oracle/bi/server/base/Variable/SalesDSN.xml').text.contains('<![CDATA[Sales]]>')
    }

    def "building from XML copies it beside buildXml and keeps the files already there"() {
        given:
        def project = newProject()
        def xml = new File(work, 'source.xml'), kept = new File(work, 'out/kept.txt')
        // The Lifecycle on a fresh source task's product writes the live repository out as
        // source.xml without running a task, giving the build an XML input.
        new Lifecycle(project.tasks.create('source', MetadataSourceTask).product).metadataXml(liveRepository, xml, 'Admin123', 'xml', false)
        kept.parentFile.mkdirs()
        kept.text = 'kept'
        def task = project.tasks.create('build', MetadataBuildTask) {
            mode = 'xml'
            delegate.xml = xml.path
            target = new File(work, 'built.rpd')
            projectRpd = new File(work, 'project.rpd')
            // buildXml goes into out/, where kept.txt already sits, so the then block can check
            // both the copy and that the folder was not cleared.
            buildXml = new File(work, 'out/built.xml')
            varDir = new File(work, 'vars')
            password = 'Admin123'
            validate = false
        }

        when:
        run(task)

        then:
        new File(work, 'out/built.xml').text == xml.text
        kept.exists()
    }

    def "compares and merges repositories that have different passwords"() {
        given:
        def project = newProject()
        def previous = new File(work, 'previous.rpd'), xml = new File(work, 'previous.xml')
        def lifecycle = new Lifecycle(project.tasks.create('source', MetadataSourceTask).product)
        lifecycle.metadataXml(liveRepository, xml, 'Admin123', 'xml', false)
        xml.text = xml.text.replace('Revenue', 'Margin')
        // previous.rpd is built from the edited XML under a different password, so the compare has
        // to open each repository with its own password.
        lifecycle.metadataBuild(xml, previous, 'Old123', 'xml', false, false)
        def task = project.tasks.create('compare', MetadataCompareTask) {
            current = liveRepository
            delegate.previous = previous
            password = 'Admin123'
            previousPassword = 'Old123'
            context = 'test'
            patch = new File(work, 'patch.xml')
            unpatch = new File(work, 'unpatch.xml')
            merge = new File(work, 'merge.rpd')
        }

        when:
        run(task)

        then:
        new File(work, 'patch.xml').text.contains('Revenue')
        new File(work, 'unpatch.xml').text.contains('Margin')
        new File(work, 'merge.rpd').text.contains('<LogicalColumn name="Revenue"/>')
    }

    def "exports and imports connection pools and variables"() {
        given:
        def project = newProject()
        def poolsFile = new File(work, 'pools.json'), varsFile = new File(work, 'vars.json')
        def exportPools = project.tasks.create('exportPools', ConnPoolsExportTask) {
            conn = poolsFile
            // variables = true makes the export include each pool's variables, which the then
            // block reads as pools[0].variables.
            variables = true
            delegate.rest = rest
        }
        def importPools = project.tasks.create('importPools', ConnPoolsImportTask) {
            conn = poolsFile
            delegate.rest = rest
        }
        def exportVars = project.tasks.create('exportVars', VariablesExportTask) { outputFile = varsFile }
        def importVars = project.tasks.create('importVars', VariablesImportTask) {
            vars = varsFile
            delegate.rest = rest
        }

        when:
        run(exportPools)
        def pools = new JsonSlurper().parse(poolsFile)
        // Changing the user in the exported JSON and importing it shows that the import writes
        // pool settings back into the live repository.
        pools[0].user = 'reporting'
        poolsFile.text = JsonOutput.toJson(pools)
        run(importPools)
        run(exportVars, *(rest ? ['--use-rest'] : []))
        // Rewriting a value in the exported JSON and importing it must reach the live repository
        // as CDATA text.
        varsFile.text = varsFile.text.replace('2026', '2027')
        run(importVars)

        then:
        pools[0].variables == [SalesDSN: 'sales-db']
        liveRepository.text.contains('user="reporting"')
        liveRepository.text.contains('<![CDATA[2027]]>')

        where:
        rest << [false, true]
    }

    def "an export named by its file name alone writes it to the build's output folder"() {
        given:
        def task = newProject().tasks.create('exportVars', VariablesExportTask) { fileName = 'vars.json' }

        when:
        run(task)

        then:
        new File(work, 'build/output/vars.json').text.contains('"CurrentYear"')
    }

    def "a failing repository tool fails the task unless errors are ignored"() {
        given:
        def task = newProject().tasks.create('build', MetadataBuildTask) {
            // Bin mode with the wrong password makes the repository tool fail; the ignore row
            // decides whether that failure reaches the caller.
            mode = 'bin'
            bin = liveRepository.path
            target = new File(work, 'built.rpd')
            projectRpd = new File(work, 'project.rpd')
            varDir = new File(work, 'vars')
            password = 'wrong'
            validate = true
            delegate.ignore = ignore
        }

        when:
        def failed = false
        // A try/catch replaces thrown() so that one feature covers both rows; thrown() would fail
        // the row where the error is ignored.
        try { run(task) } catch (ExecException e) { failed = true }

        then:
        failed == !ignore
        new File(work, 'built.rpd').exists()

        where:
        ignore << [false, true]
    }

    def "building from a missing source fails naming it"() {
        given:
        def task = newProject().tasks.create('build', MetadataBuildTask) {
            // The relative dir resolves against the project folder (work), and the expected
            // message names that resolved path.
            delegate.dir = 'missing'
            target = new File(work, 'built.rpd')
            password = 'Admin123'
        }

        when:
        run(task)

        then:
        def e = thrown(GradleException)
        e.message == "Source '${new File(work, 'missing')}' does not exist."
    }
}
