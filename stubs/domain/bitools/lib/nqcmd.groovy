/*
 * Stand-in for the BI server client nqcmd (not the real tool):
 *   nqcmd -d <dsn> -u <user> -p <password> -s <sql file> -o <results file>
 * Runs the file's logical SQL through Query.groovy and writes the rows, or an [nQSError: ...]
 * line and exit code 1 when the query fails.
 */
def options = Stub.options(args.drop(1) as List)
if (options.d != Stub.settings.dsn) Stub.fail("[nQSError: 10058] Data source not found: ${options.d}")
Stub.checkLogin(options.u, options.p, false)
def output = new File(Stub.need(options, 'o'))
try {
    output.text = Query.run(Stub.input(options, 's').text).join('\n') + '\n'
    println "Statement execute succeeded: ${output}"
} catch (java.sql.SQLException e) {
    output.text = "[nQSError: 43113] ${e.message.readLines()[0]}\n"
    Stub.fail("Statement execute failed: ${e.message.readLines()[0]}")
}
