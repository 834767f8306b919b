/*
 * Spock features for the catalog tasks, each on a fresh project from ObiSpec, run through its run
 * helper against the live catalog and files under work. Several features point a task at
 * '/missing' to force a failing command, then check that the task throws, or does not when errors
 * are ignored, and that no '.crd' credentials file is left in its temporary directory. Others
 * chain tasks in order, diff, patch and merge, or stage, sync and import, and check the catalog
 * content that results.
 */
package com.syneria.obi

import com.syneria.obi.gradle.tasks.CatalogArchiveTask
import com.syneria.obi.gradle.tasks.CatalogBuildTask
import com.syneria.obi.gradle.tasks.CatalogMergeTask
import com.syneria.obi.gradle.tasks.CatalogReportTask
import com.syneria.obi.gradle.tasks.CatalogDiffTask
import com.syneria.obi.gradle.tasks.CatalogImportTask
import com.syneria.obi.gradle.tasks.CatalogPatchTask
import com.syneria.obi.gradle.tasks.CatalogSource
import com.syneria.obi.gradle.tasks.CatalogSourceTask
import com.syneria.obi.gradle.tasks.CatalogStageTask
import com.syneria.obi.gradle.tasks.CatalogUnarchiveTask
import com.syneria.obi.gradle.tasks.TestLibraryTask
import org.gradle.process.internal.ExecException

class CatalogSpec extends ObiSpec {

    /**
     * Answers ObiSpec's needsServer hook with true for every feature here.
     */
    boolean getNeedsServer() { true }

    def "archives the online catalog and unarchives it into a new offline catalog, seeding it first"() {
        given:
        def project = newProject()
        def archive = project.tasks.create('archive', CatalogArchiveTask)
        def unarchive = project.tasks.create('unarchive', CatalogUnarchiveTask) {
            offline = true
            catalogPath = 'offline'
        }

        when:
        run(archive)
        run(unarchive)

        then:
        new File(work, 'offline/root/shared/Sales/Tea%20Sales').text == new File(catalog, 'root/shared/Sales/Tea%20Sales').text
        new File(work, 'offline/root/system.atr').exists()
        // Server.getCredFile names credentials files with a '.crd' suffix, so no match here means
        // none was left behind.
        !archive.temporaryDir.list().any { it.endsWith('.crd') }
    }

    def "a failing unarchive into the product catalog fails the task and removes its credentials"() {
        given:
        def project = newProject()
        run(project.tasks.create('archive', CatalogArchiveTask))
        // The missing folder makes the unarchive command fail after a valid archive exists, so the
        // failure comes from unarchiving alone.
        def unarchive = project.tasks.create('unarchive', CatalogUnarchiveTask) { folder = '/missing' }

        when:
        run(unarchive)

        then:
        thrown(ExecException)
        !unarchive.temporaryDir.list().any { it.endsWith('.crd') }
    }

    def "builds a catalog from a source directory into a target and an offline archive"() {
        given:
        def source = catalog
        def task = newProject().tasks.create('build', CatalogBuildTask) {
            offline = true
            dir = source
            target = new File(work, 'target')
            archivePath = new File(work, 'build.catalog').path
        }

        when:
        run(task)

        then:
        new File(work, 'target/root/shared/Sales/Tea%20Sales').exists()
        // Entries in the archive are relative to root, so the path has no 'root/' prefix.
        new java.util.zip.ZipFile(new File(work, 'build.catalog')).getEntry('shared/Sales/Tea%20Sales') != null
    }

    def "reports the analyses of a folder with the fields asked for"() {
        given:
        def task = newProject().tasks.create('report', CatalogReportTask) {
            fields = 'Name:Path'
            filePath = new File(work, 'report.txt').path
        }

        when:
        run(task)

        // The colon-separated fields become a header line joined by '|', followed by one line per
        // analysis in the Sales folder, in this order.
        then:
        new File(work, 'report.txt').readLines() == ['Name|Path', 'Revenue by Region|/shared/Sales/Revenue by Region', 'Tea Sales|/shared/Sales/Tea Sales']
    }

    def "a failing report fails the task and removes its credentials file"() {
        given:
        def task = newProject().tasks.create('report', CatalogReportTask) {
            fields = 'Name'
            folder = '/missing'
        }

        when:
        run(task)

        then:
        thrown(ExecException)
        !task.temporaryDir.list().any { it.endsWith('.crd') }
    }

    def "a failing archive fails the task unless errors are ignored"() {
        given:
        def task = newProject().tasks.create('archive', CatalogArchiveTask) {
            folder = '/missing'
            // delegate is needed because the where variable ignore would otherwise shadow the
            // task's property.
            delegate.ignore = ignore
        }

        when:
        def failed = false
        try { run(task) } catch (ExecException e) { failed = true }

        then:
        failed == !ignore

        where:
        ignore << [false, true]
    }

    def "diffs two catalogs both ways, patches the product catalog with the diff and merges the undiff"() {
        given:
        def project = newProject()
        def latest = new File(work, 'latest')
        // The latest catalog is a copy made with the system's cp, plus one new analysis, so the
        // two catalogs differ by exactly that object.
        assert ['cp', '-r', catalog.path, latest.path].execute().waitFor() == 0
        new File(latest, 'root/shared/Sales/Coffee').text = '<saw:report><saw:sql>SELECT 1</saw:sql></saw:report>'
        // diff records changes from previous to current and undiff the reverse, so Coffee shows as
        // Added in one and Deleted in the other.
        def diff = project.tasks.create('diff', CatalogDiffTask) {
            current = latest
            previous = catalog
            delegate.diff = new File(work, 'diff.txt')
            undiff = new File(work, 'undiff.txt')
        }
        def patch = project.tasks.create('patch', CatalogPatchTask) {
            delegate.diff = new File(work, 'diff.txt')
            delegate.patch = new File(work, 'patch.txt')
            outfile = new File(work, 'out.txt')
        }
        def merge = project.tasks.create('merge', CatalogMergeTask) {
            delegate.diff = new File(work, 'undiff.txt')
            delegate.patch = new File(work, 'merge.txt')
            outfile = new File(work, 'merged.txt')
            delegate.catalog = latest
        }

        when:
        run(diff)
        run(patch)
        run(merge)

        then:
        new File(work, 'diff.txt').readLines().contains('Added root/shared/Sales/Coffee')
        new File(work, 'undiff.txt').readLines().contains('Deleted root/shared/Sales/Coffee')
        // Patching the product catalog with the diff adds Coffee there, while merging the undiff
        // into latest deletes it from latest.
        new File(catalog, 'root/shared/Sales/Coffee').text.contains('SELECT 1')
        !new File(latest, 'root/shared/Sales/Coffee').exists()
    }

    def "sources an archive into an offline catalog, deleting objects the archive no longer holds"() {
        given:
        def project = newProject()
        // An object planted in the offline catalog but absent from the archive must be gone after
        // sourcing.
        def stale = new File(work, 'src/root/shared/Sales/Old')
        stale.parentFile.mkdirs()
        stale.text = 'old'
        def source = project.tasks.create('source', CatalogSource) {
            catalogPath = 'src'
            folder = '/shared'
        }
        run(project.tasks.create('archive', CatalogArchiveTask))

        when:
        run(source)

        then:
        new File(work, 'src/root/shared/Sales/Tea%20Sales').exists()
        !stale.exists()
    }

    def "stages the catalog, syncs the stage into source and imports the stage back"() {
        given:
        def project = newProject()
        def stage = project.tasks.create('stage', CatalogStageTask) {
            folder = 'shared'
            delegate.stage = new File(work, 'stage')
        }
        def toSource = project.tasks.create('toSource', CatalogSourceTask) {
            folder = 'shared'
            delegate.stage = 'stage'
            source = new File(work, 'source')
        }
        def importer = project.tasks.create('import', CatalogImportTask) {
            folder = 'shared'
            delegate.catalog = new File(work, 'stage')
        }

        when:
        run(stage)
        run(toSource)
        // Changing the staged copy after syncing makes the live catalog's new text proof that the
        // import copied the stage back.
        new File(work, 'stage/root/shared/Sales/Tea%20Sales').text = 'changed'
        run(importer)

        then:
        new File(work, 'source/root/shared/Sales/Tea%20Sales').exists()
        new File(catalog, 'root/shared/Sales/Tea%20Sales').text == 'changed'
    }

    def "test library fails on a missing folder only when asked"() {
        given:
        def task = newProject().tasks.create('library', TestLibraryTask) {
            testLibrary = new File(work, 'library.txt')
            folder = '/missing'
            delegate.failPath = failPath
        }

        when:
        def error = null
        // The message is taken from the cause when there is one, so a wrapped failure still
        // compares against the expected text.
        try { run(task) } catch (Exception e) { error = (e.cause ?: e).message }

        then:
        error == expected
        !task.temporaryDir.list().any { it.endsWith('.crd') }

        where:
        failPath | expected
        // With failPath a missing folder must fail with this message; without it the task must
        // finish with no error.
        true     | "Presentation Catalog does not contain path: '/missing'"
        false    | null
    }

    def "test library lists each analysis with its SQL"() {
        given:
        def task = newProject().tasks.create('library', TestLibraryTask) { testLibrary = new File(work, 'library.txt') }

        when:
        run(task)

        // Each library line joins the analysis name, its path and its logical SQL with '|'.
        then:
        new File(work, 'library.txt').readLines().contains(
                'Revenue by Region|/shared/Sales/Revenue by Region|SELECT "Region", SUM("Revenue") FROM "Sales" GROUP BY "Region" ORDER BY "Region"')
    }

    def "test library retries while the server is unreachable, until the timeout"() {
        given:
        def project = newProject()
        // Binding port 0 picks a free port and closing it at once leaves nothing listening there,
        // so every connection is refused.
        project.obi.biPort = new ServerSocket(0).withCloseable { it.localPort }
        def task = project.tasks.create('library', TestLibraryTask) {
            testLibrary = new File(work, 'library.txt')
            presentationTimeout = 1500
        }
        def start = System.currentTimeMillis()

        when:
        run(task)

        then:
        def e = thrown(Exception)
        e.message.contains('Unable to connect')
        // The elapsed time must reach the 1500 ms timeout, showing the task kept retrying instead
        // of failing on the first refusal.
        System.currentTimeMillis() - start >= 1500
    }
}
