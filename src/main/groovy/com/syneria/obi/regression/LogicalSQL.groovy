/*
 * Runs logical SQL through the BI server's nqcmd client for one user and data source: writes a
 * query file, runs it into a results file and reports the errors nqcmd wrote there.
 */
package com.syneria.obi.regression

import groovy.util.logging.Slf4j

@Slf4j
class LogicalSQL {

    String user
    String password
    String dsn
    String impersonateUser
    Boolean queryLog = false
    String biServerExec = 'nqcmd'

    LogicalSQL(String user, String password, String dsn) {
        this.user = user
        this.password = password
        this.dsn = dsn
    }

    def enableQueryLog() {
        queryLog = true
    }

    /**
     * Writes the query with its source delimiter replaced, behind the request variables for
     * impersonation and query logging when they are set.
     */
    def writeLogicalSQL(File file, String lsql, String sourceDelimiter, String replaceDelimiter) {
        def query = sourceDelimiter && replaceDelimiter != null ? lsql.replace(sourceDelimiter, replaceDelimiter) : lsql
        def variables = (queryLog ? ['LOGLEVEL=2'] : []) + (impersonateUser ? ["PROXY='${impersonateUser}'"] : [])
        file.text = (variables ? "SET VARIABLE ${variables.join(',')};" : '') + query
    }

    def getLogicalSQLResults(File lsqlFile, File resultsFile) {
        def process = [biServerExec, '-d', dsn, '-u', user, '-p', password, '-s', lsqlFile.canonicalPath,
                       '-o', resultsFile.canonicalPath].execute()
        def out = new StringBuilder(), err = new StringBuilder()
        process.waitForProcessOutput(out, err)
        log.info(out.toString())
        def errors = (resultsFile.exists() ? resultsFile.readLines().findAll { it.contains('[nQSError') } : []) +
                (err ? [err.toString().trim()] : [])
        [errorStack: errors ? errors.join('\n') : null, hasError: process.exitValue() != 0 || errors as boolean]
    }
}
