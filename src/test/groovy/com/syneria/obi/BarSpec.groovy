/*
 * Spock features for the BAR tasks, each built on a fresh project from ObiSpec's newProject and
 * driven through its run helper. They check files written under work, the live catalog and
 * liveRepository, so most features first delete or plant something whose later state proves the
 * task acted. Features with a where block run once per value, covering encrypted and plain
 * imports, and failing exports and imports with and without the legacy utilities.
 */
package com.syneria.obi

import com.syneria.obi.gradle.tasks.BarBuildTask
import com.syneria.obi.gradle.tasks.BarImportTask
import com.syneria.obi.gradle.tasks.BarResetTask
import com.syneria.obi.gradle.tasks.BarSourceTask
import com.syneria.obi.gradle.tasks.BarStageTask
import org.gradle.process.internal.ExecException

class BarSpec extends ObiSpec {

    /**
     * The importer's relative barpath names the same dist/ssi.bar that the stage task is given as
     * its artifact, so the four tasks must run in this order.
     */
    def "stages a BAR, turns it into source, builds it back and imports it"() {
        given:
        def project = newProject()
        def stage = project.tasks.create('stage', BarStageTask) {
            bar = new File(work, 'ssi.bar')
            artifact = new File(work, 'dist/ssi.bar')
            barDir = new File(work, 'expanded')
        }
        def source = project.tasks.create('source', BarSourceTask) {
            barDir = new File(work, 'expanded')
            delegate.source = new File(work, 'source')
            varDir = new File(work, 'vars')
            mode = 'dir'
            password = 'Admin123'
            resetVariables = false
        }
        def build = project.tasks.create('build', BarBuildTask) {
            delegate.source = new File(work, 'source')
            barDir = new File(work, 'built')
            varDir = new File(work, 'vars')
            mode = 'dir'
            password = 'Admin123'
            includeXml = true
        }
        def importer = project.tasks.create('import', BarImportTask) { barpath = 'dist/ssi.bar' }

        when:
        run(stage)
        run(source)
        run(build)
        // Removing an analysis from the live catalog makes its presence at the end proof that the
        // import restored content.
        new File(catalog, 'root/shared/Sales/Tea%20Sales').delete()
        run(importer)

        then:
        new File(work, 'source/datamodel/rpd/default/oracle/bi/server/base/Variable/CurrentYear.xml').exists()
        // In 'dir' mode the source holds MDS-XML only, so no binary default.rpd may appear beside
        // it.
        !new File(work, 'source/datamodel/rpd/default.rpd').exists()
        new File(work, 'vars/CurrentYear.xml').exists()
        // The built binary is expected to list each source XML file, as with Sales.xml, and the
        // customizations diff to name the CurrentYear variable.
        new File(work, 'built/datamodel/rpd/default.rpd').text.contains('@@ oracle/bi/server/base/LogicalTable/Sales.xml')
        new File(work, 'built/datamodel/customizations/default/default_diff.xml').text.contains('<Object path="oracle/bi/server/base/Variable/CurrentYear.xml">')
        new File(catalog, 'root/shared/Sales/Tea%20Sales').exists()
    }

    def "the legacy utilities export and import a BAR without the archive-only excludes"() {
        given:
        def project = newProject()
        def stage = project.tasks.create('stage', BarStageTask) {
            bar = new File(work, 'legacy.bar')
            useLegacy = true
            noCredentials = true
        }
        def importer = project.tasks.create('import', BarImportTask) {
            bar = new File(work, 'legacy.bar')
            useLegacy = true
            noDataSets = true
            noContent = true
        }

        when:
        run(stage)
        // The repository is removed after staging, so its existence at the end can only come from
        // the import.
        liveRepository.delete()
        run(importer)

        then:
        stage.legacyArguments == ['ssi', new File(work, 'legacy.bar'), 'nouserfolders,nocredentials']
        // Of the exclude flags set on the importer, the expected argument list carries only
        // 'nocontent'.
        importer.getArgs(importer.barFile, 'ssi', false, true, false, true) == ['ssi', importer.barFile, 'nocontent']
        liveRepository.exists()
    }

    def "an encrypted BAR imports only with its password, and a failed import fails the task"() {
        given:
        def project = newProject()
        def stage = project.tasks.create('stage', BarStageTask) {
            bar = new File(work, 'ssi.bar')
            artifact = new File(work, 'secret.bar')
            password = 'secret'
        }
        def importer = project.tasks.create('import', BarImportTask) {
            bar = new File(work, 'secret.bar')
            noContent = true
            password = importPassword
        }
        run(stage)
        liveRepository.delete()

        when:
        def failed = false
        try { run(importer) } catch (ExecException e) { failed = true }

        // toString is needed on both sides because a GString never equals a String in a list
        // lookup; with a null password no encryptionpassword argument is expected.
        then:
        importer.getArgs(importer.barFile, 'ssi', false, true)*.toString().contains("encryptionpassword=${importPassword}".toString()) == (importPassword != null)
        liveRepository.exists() == (importPassword == 'secret')
        // Without the password the import must throw and leave the repository absent; with
        // 'secret' it must succeed and restore it.
        failed == (importPassword == null)

        where:
        importPassword << [null, 'secret']
    }

    def "a failing export or import fails the task"() {
        given:
        def project = newProject()
        // An unknown service instance makes both the export and the import fail; count tallies the
        // tasks that threw ExecException, so both must throw.
        project.obi.serviceInstance = 'missing'
        def stage = project.tasks.create('stage', BarStageTask) {
            bar = new File(work, 'ssi.bar')
            useLegacy = legacy
        }
        def importer = project.tasks.create('import', BarImportTask) {
            bar = new File(work, 'ssi.bar')
            useLegacy = legacy
        }

        when:
        def failures = [stage, importer].count { task -> try { run(task); false } catch (ExecException e) { true } }

        then:
        failures == 2

        where:
        legacy << [false, true]
    }

    def "a build that fails validation is retried without it"() {
        given:
        def project = newProject()
        def variables = new File(work, 'source/datamodel/rpd/default/oracle/bi/server/base/Variable')
        variables.mkdirs()
        // The unclosed element makes Broken.xml invalid XML, yet the build is expected to finish
        // and still save the variable to vars.
        new File(variables, 'Broken.xml').text = '<Variable name="Broken">'
        def build = project.tasks.create('build', BarBuildTask) {
            source = new File(work, 'source')
            barDir = new File(work, 'built')
            varDir = new File(work, 'vars')
            mode = 'dir'
            password = 'Admin123'
        }

        when:
        run(build)

        then:
        new File(work, 'built/datamodel/rpd/default.rpd').text.contains('<Variable name="Broken">')
        new File(work, 'vars/Broken.xml').exists()
    }

    def "BAR source restores saved variables whose definitions differ only in value"() {
        given:
        def project = newProject()
        def vars = new File(work, 'vars')
        vars.mkdirs()
        // The saved files hold 1999 for a repository variable and old-db for a session variable.
        new File(vars, 'CurrentYear.xml').text = '<Variable name="CurrentYear" type="repository">\n  <Expr><ExprText><![CDATA[1999]]></ExprText></Expr>\n</Variable>\n'
        new File(vars, 'SalesDSN.xml').text = '<Variable name="SalesDSN" type="session">\n  <Expr><ExprText><![CDATA[old-db]]></ExprText></Expr>\n</Variable>\n'
        run(project.tasks.create('stage', BarStageTask) {
            bar = new File(work, 'ssi.bar')
            barDir = new File(work, 'expanded')
        })
        def source = project.tasks.create('source', BarSourceTask) {
            barDir = new File(work, 'expanded')
            delegate.source = new File(work, 'source')
            varDir = vars
            mode = 'dir'
            password = 'Admin123'
            resetVariables = true
        }
        def sourceVars = new File(work, 'source/datamodel/rpd/default/oracle/bi/server/base/Variable')

        when:
        run(source)

        then:
        new File(sourceVars, 'CurrentYear.xml').text.contains('<![CDATA[1999]]>')
        // Only the repository variable takes the saved value; the session variable keeps
        // 'sales-db' rather than the saved 'old-db'.
        new File(sourceVars, 'SalesDSN.xml').text.contains('<![CDATA[sales-db]]>')
    }

    def "resets the service instance to the empty catalog"() {
        given:
        def task = newProject().tasks.create('reset', BarResetTask)

        when:
        run(task)

        // After the reset the catalog must hold exactly these entries, with nothing of the earlier
        // content left.
        then:
        catalog.list().sort() == ['root', 'root.atr']
        new File(catalog, 'root').list().sort() == ['shared.atr', 'system.atr']
    }
}
