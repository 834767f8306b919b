/*
 * Runs a data-driven Spock regression over logical SQL cases listed in a pipe-delimited library
 * file. setupSpec loads that file into an in-memory H2 table and configures the shared LogicalSQL
 * runner. Each unrolled iteration writes one case's SQL to a temp file, runs it into a results
 * file and stores an MD5 of those results in the table. cleanupSpec writes the table, hash column
 * included, back over the library file and closes the database.
 */
package com.syneria.obi.regression.suites

import com.syneria.obi.regression.LogicalSQL

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.security.MessageDigest

import spock.lang.Shared
import spock.lang.Specification
import spock.lang.Title
import spock.lang.Unroll

@Slf4j
@Title("Results Regression Test")
class ResultsTest extends Specification {

    // Configuration is read from system properties
    @Shared def testUser = System.getProperty('testUser')
    @Shared def testPassword = System.getProperty('testPassword')
    @Shared def dsnName = System.getProperty('dsnName')
    @Shared def impersonateUser = System.getProperty('impersonateUser')
    @Shared def queryLog = System.getProperty('queryLog')

    /**
     * File rejects a null path, so tempDir and revisionPath must be set before the spec starts.
     */
    @Shared def tempDir = new File(System.getProperty('tempDir'))
    @Shared def biServerExec = System.getProperty('biServerExec')

    @Shared def sourceQueryDelimiter = System.getProperty('sourceQueryDelimiter')
    @Shared def replaceQueryDelimiter = System.getProperty('replaceQueryDelimiter')

    @Shared def regression = new LogicalSQL(testUser, testPassword, dsnName)

    @Shared resultsDir = new File(System.getProperty('revisionPath'))
    @Shared libraryFile = new File(resultsDir, System.getProperty('libraryName'))

    /**
     * The unnamed in-memory database lives only as long as this one shared connection, which keeps
     * the tests table alive across iterations and into cleanupSpec, where it is closed.
     */
    @Shared def sql = Sql.newInstance("jdbc:h2:mem:", "org.h2.Driver")

    def setupSpec() {

        // Setup the in-memory database and load the test cases
        sql.execute "DROP ALL OBJECTS"
        // With a null column list, csvread takes column names from the file's header row, so the
        // library must have name, path and sql columns for the where block.
        sql.execute "create table tests as select * from csvread('" + libraryFile.canonicalPath + "',null,'UTF-8','|')"
        // A library that an earlier run wrote back already has the hash column.
        if (!sql.connection.metaData.getColumns(null, null, 'TESTS', 'HASH').next())
            sql.execute "alter table tests add hash varchar(1000)"

        // Set impersonation user, if using
        if (impersonateUser)
            regression.setImpersonateUser(impersonateUser)

        // Enable query logging, if flag is set
        log.info("Query log: $queryLog")
        // Groovy's toBoolean is true only for "true", "y" or "1", case-insensitive, so any other
        // value, or none, leaves logging off.
        if (queryLog?.toBoolean())
            regression.enableQueryLog()

        if (biServerExec)
            regression.setBiServerExec(biServerExec)

    }

    // Write the test cases, with their hashes, back to the library file
    def cleanupSpec() {
        sql.execute "call csvwrite('" + libraryFile.canonicalPath + "','select * from tests','fieldSeparator=| fieldDelimiter= escape=')"
        sql.close()
    }

    // All of the test cases will be executed here
    @Unroll
    def "revision execution: #path"() {

        // Each row of tests supplies path and lsql, and path also labels the unrolled iteration.
        given: "a logical SQL file and a results file"

        // Build full path to the file
        log.info("logical SQL: $lsql")
        log.info("Impersonate user: $impersonateUser")
        // The relative path is resolved under both tempDir and resultsDir, so both trees mirror
        // the library's layout.
        def lsqlFile = new File(tempDir, path)
        def resultsFile = new File(resultsDir, path)

        // make sure the directory exists in both locations
        lsqlFile.parentFile.mkdirs()
        resultsFile.parentFile.mkdirs()

        regression.writeLogicalSQL(lsqlFile, lsql, sourceQueryDelimiter, replaceQueryDelimiter)

        // Execute the query and get the results
        def sqlResults = regression.getLogicalSQLResults(lsqlFile, resultsFile)
        log.info("error stack: ${sqlResults.errorStack}")

        // write the hash to the database
        sql.executeUpdate "update tests set hash = ? where path = ?",
                [MessageDigest.getInstance("MD5").digest(resultsFile.bytes).encodeHex().toString(),
                path]

        // The hash is written before these checks, so a case that then fails still keeps its
        // 32-hex-character MD5 in the table.
        expect:

        assert sqlResults.errorStack == null
        assert ! sqlResults.hasError

        where:
        [name, path, lsql] << sql.rows("select name, path, sql from tests")

    }

}
