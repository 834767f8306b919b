/*
 * Runs the regression and BVT tasks against the server that ObiSpec starts. The BVT feature
 * registers a group and runs its compare task, then checks the written config, the results, the
 * comparison and Gradle's own property validation through validationProblems. The second feature
 * runs the regression task twice over a test library and checks the stored results and their MD5.
 * The last drives LogicalSQL directly, checking the SQL it writes and how it reports errors.
 */
package com.syneria.obi

import com.syneria.obi.gradle.tasks.RegressionTestTask
import com.syneria.obi.gradle.tasks.TestLibraryTask
import com.syneria.obi.regression.LogicalSQL
import com.syneria.obi.regression.suites.ResultsTest
import org.gradle.api.Task
import org.gradle.api.internal.file.FileCollectionFactory
import org.gradle.api.internal.file.FileOperations
import org.gradle.api.internal.tasks.DefaultTaskValidationContext
import org.gradle.api.internal.tasks.properties.DefaultTaskProperties
import org.gradle.api.internal.tasks.properties.PropertyWalker
import org.gradle.internal.file.ReservedFileSystemLocationRegistry
import org.gradle.internal.reflect.DefaultTypeValidationContext

import java.security.MessageDigest

class RegressionSpec extends ObiSpec {

    boolean getNeedsServer() { true }

    def "a BVT group writes its config, runs baseline and revision, and compares them"() {
        given:
        new File(domain, 'config/domain.properties') << "user.tester=${password}\n"
        def project = newProject()
        project.obi.testPassword = password
        // Creating the 'nightly' group is what registers tasks named after it, such as
        // nightlyBaselineBvt and nightlyCompareBvt.
        project.obi.bvtGroups.create('nightly')

        when:
        run(project.tasks.getByName('nightlyCompareBvt'))

        then:
        def groupDir = new File(work, 'build/bvt-groups/nightly')
        new File(groupDir, 'nightly-config.xml').text.contains("<AnalyticsURL>http://localhost:${port}/analytics-ws/saw.dll</AnalyticsURL>")
        // The report name is percent-encoded in the result file name, so a space becomes %20.
        new File(groupDir, 'Results/nightlyRevisionBvt/com.oracle.biee.bvt.plugin.report/Tea%20Sales.csv').text == 'Region|Revenue\nEast|120\nWest|45\n'
        new File(groupDir, 'Comparisons/nightlyBaselineBvt_nightlyRevisionBvt/comparison.txt').readLines().every { it.startsWith('Same ') }
        // Besides their outputs, the baseline and compare tasks must show no problems under
        // Gradle's property validation.
        ['nightlyBaselineBvt', 'nightlyCompareBvt'].every { validationProblems(project.tasks.getByName(it)).isEmpty() }

        where:
        password << ['Test123', 'Te&st<1>']
    }

    /**
     * The problems Gradle's own property validation finds in a task before it runs it.
     */
    Map validationProblems(Task task) {
        def problems = DefaultTypeValidationContext.withoutRootType(false)
        // The closure coerced to ReservedFileSystemLocationRegistry answers false for every
        // location, so no location counts as reserved.
        def context = new DefaultTaskValidationContext(task.project.services.get(FileOperations), { false } as ReservedFileSystemLocationRegistry, problems)
        // Resolves the task's declared properties and validates them; any problems are collected
        // in the context made above.
        DefaultTaskProperties.resolve(task.project.services.get(PropertyWalker), task.project.services.get(FileCollectionFactory), task).validate(context)
        problems.problems
    }

    def "the regression task runs each library query and writes back its results hash, also on a second run"() {
        given:
        def project = newProject()
        // The library task writes results/library.txt, and the regression task depends on it, so
        // the library exists before the queries run.
        def library = project.tasks.create('library', TestLibraryTask) { testLibrary = new File(work, 'results/library.txt') }
        def task = project.tasks.create('regression', RegressionTestTask) {
            dependsOn library
            // The suite classes come from wherever ResultsTest was loaded, which is the spec's own
            // classpath.
            testClassesDirs = project.files(ResultsTest.protectionDomain.codeSource.location)
            systemProperties testUser: 'tester', testPassword: 'Test123', dsnName: 'AnalyticsWeb', queryLog: 'true',
                    tempDir: new File(work, 'sql').path, revisionPath: new File(work, 'results').path, libraryName: 'library.txt',
                    biServerExec: library.product.getCommand('nqcmd')
        }

        def again = project.tasks.create('again', RegressionTestTask) {
            testClassesDirs = task.testClassesDirs
            // again copies the first task's properties without queryLog. Together with clearing
            // the JVM property below, this makes the second run go without query logging.
            systemProperties task.systemProperties.findAll { it.key != 'queryLog' }
        }

        when:
        run(task)
        System.clearProperty('queryLog')
        run(again)

        then:
        def results = new File(work, 'results/shared/Sales/Tea Sales')
        results.text == 'Region|Revenue\nEast|120\nWest|45\n'
        // The Tea Sales line in the library must end with the MD5 hex of the results file that is
        // on disk after both runs.
        new File(work, 'results/library.txt').readLines().find { it.startsWith('Tea Sales|') }
                .endsWith('|' + MessageDigest.getInstance('MD5').digest(results.bytes).encodeHex())
    }

    def "logical SQL replaces delimiters, sets request variables and reports query errors"() {
        given:
        def regression = new LogicalSQL('tester', 'Test123', 'AnalyticsWeb')
        regression.biServerExec = newProject().tasks.create('library', TestLibraryTask).product.getCommand('nqcmd')
        regression.impersonateUser = 'tester'
        regression.enableQueryLog()
        def query = new File(work, 'query.sql'), results = new File(work, 'results.txt')

        when:
        regression.writeLogicalSQL(query, sql, '~', ';')
        def outcome = regression.getLogicalSQLResults(query, results)

        then:
        query.text == "SET VARIABLE LOGLEVEL=2,PROXY='tester';" + sql.replace('~', ';')
        outcome.hasError == (error != null)
        // With no expected error, errorStack?.contains gives null, so the elvis falls back to
        // error == null, which is true; otherwise the stack must contain the message.
        outcome.errorStack?.contains(error) ?: error == null

        where:
        sql                                 | error
        'SELECT SUM("Revenue") FROM "Sales"~' | null
        'SELECT "Missing" FROM "Sales"~'      | '[nQSError: 43113] Column "Missing" not found'
    }
}
