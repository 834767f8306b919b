/*
 * The stand-in BI server's query engine (not the real one): runs logical SQL on an in-memory H2
 * database loaded from the domain's bidata/data/*.sql scripts, after dropping a leading
 * SET VARIABLE ...; prefix. Rows come back as '|'-joined lines under a header of column names.
 */
import java.sql.DriverManager

class Query {

    static List run(String logicalSql) {
        def sql = logicalSql.replaceFirst(/(?is)^\s*SET\s+VARIABLE\s+[^;]*;/, '').trim().replaceAll(/;$/, '')
        DriverManager.getConnection('jdbc:h2:mem:').withCloseable { connection ->
            def statement = connection.createStatement()
            new File(Stub.domain, 'bidata/data').eachFileMatch(~/.*\.sql/) { statement.execute("RUNSCRIPT FROM '${it.canonicalPath}'") }
            def results = statement.executeQuery(sql)
            def columns = (1..results.metaData.columnCount).collect { results.metaData.getColumnLabel(it) }
            def lines = [columns.join('|')]
            while (results.next()) lines << (1..columns.size()).collect { results.getString(it) }.join('|')
            lines
        }
    }
}
