/*
 * Repository (RPD) forms of the stand-in tools and server (not the real format). An object is one
 * MDS-XML file, e.g. oracle/bi/server/base/Variable/Year.xml. The binary form is a text file of
 * objects behind a password hash; the XML form is one file of escaped objects; the MDS form is a
 * directory of the object files. Also reads and updates connection pools and variables.
 */
import groovy.json.JsonOutput

class Rpd {

    static final String HEADER = '#RPD stand-in repository'

    static Map read(File file, String password) {
        def lines = file.readLines()
        if (lines[0] != HEADER) throw new IllegalArgumentException("${file} is not a repository")
        if (password != null && lines[1] != "password=${Stub.sha256(password)}") throw new IllegalArgumentException("Invalid repository password for ${file}")
        def objects = new TreeMap(), path = null
        lines.drop(2).each { line ->
            if (line.startsWith('@@ ')) objects[path = line.substring(3)] = []
            else objects[path] << line
        }
        objects.collectEntries(new TreeMap()) { key, value -> [key, value.join('\n')] }
    }

    static void write(File file, String password, Map objects, String hash = Stub.sha256(password)) {
        file.parentFile.mkdirs()
        file.text = ([HEADER, "password=${hash}"] + objects.collectMany { path, text -> ["@@ ${path}", text] }).join('\n')
    }

    static Map readDir(File dir) {
        if (!dir.directory) throw new IllegalArgumentException("${dir} : No such directory")
        def objects = new TreeMap()
        dir.eachFileRecurse { if (it.file) objects[dir.toURI().relativize(it.toURI()).path] = it.text.replaceAll(/\n$/, '') }
        objects
    }

    static void writeDir(File dir, Map objects) {
        objects.each { path, text -> new File(dir, path).with { parentFile.mkdirs(); it.text = text + '\n' } }
    }

    static Map readXml(File file) {
        def objects = new TreeMap()
        (file.text =~ /(?s)<Object path="([^"]*)"[^>]*>(.*?)<\/Object>/).each { all, path, text -> objects[path] = unescape(text) }
        objects
    }

    static void writeXml(File file, Map objects, Map changes = [:]) {
        file.parentFile.mkdirs()
        file.text = (['<?xml version="1.0" encoding="UTF-8"?>', '<Repository>'] + objects.collect { path, text ->
            "<Object path=\"${path}\"${changes[path] ? " change=\"${changes[path]}\"" : ''}>${escape(text ?: '')}</Object>"
        } + ['</Repository>']).join('\n') + '\n'
    }

    static String escape(String text) {
        text.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
    }

    static String unescape(String text) {
        text.replace('&lt;', '<').replace('&gt;', '>').replace('&amp;', '&')
    }

    static String attribute(String text, String name) {
        (text =~ /\b${name}="([^"]*)"/).with { it.find() ? it.group(1) : null }
    }

    static String setAttribute(String text, String name, String value) {
        text.replaceFirst(/\b${name}="[^"]*"/, java.util.regex.Matcher.quoteReplacement("${name}=\"${value}\""))
    }

    static Map ofType(Map objects, String type) {
        objects.findAll { path, text -> path.contains("/${type}/") }
    }

    static String variableValue(String text) {
        (text =~ /(?s)<ExprText><!\[CDATA\[(.*?)]]><\/ExprText>/).with { it.find() ? it.group(1) : null }
    }

    static final List POOL_FIELDS = ['dataSource', 'user', 'password']

    /**
     * Connection pools as JSON; with variables, each pool also lists the repository variables its
     * fields name through VALUEOF(...), with their values.
     */
    static String connPools(Map objects, boolean variables) {
        def values = ofType(objects, 'Variable').values().collectEntries { [attribute(it, 'name'), variableValue(it)] }
        JsonOutput.prettyPrint(JsonOutput.toJson(ofType(objects, 'ConnectionPool').values().collect { text ->
            def pool = [name: attribute(text, 'name')] + POOL_FIELDS.collectEntries { [it, attribute(text, it)] }
            if (variables) pool.variables = pool.values().collectMany { (it =~ /VALUEOF\((\w+)\)/).collect { it[1] } }.collectEntries { [it, values[it]] }
            pool
        }))
    }

    static void updateConnPools(Map objects, List pools) {
        pools.each { pool ->
            def path = ofType(objects, 'ConnectionPool').find { key, text -> attribute(text, 'name') == pool.name }?.key
            if (!path) throw new IllegalArgumentException("Connection pool not found: ${pool.name}")
            POOL_FIELDS.findAll { pool.containsKey(it) }.each { objects[path] = setAttribute(objects[path], it, pool[it]) }
        }
    }

    static String variables(Map objects) {
        JsonOutput.prettyPrint(JsonOutput.toJson(ofType(objects, 'Variable').values().collect {
            [name: attribute(it, 'name'), value: variableValue(it)]
        }))
    }

    static void updateVariables(Map objects, List variables) {
        variables.each { variable ->
            def path = ofType(objects, 'Variable').find { key, text -> attribute(text, 'name') == variable.name }?.key
            if (!path) throw new IllegalArgumentException("Variable not found: ${variable.name}")
            objects[path] = objects[path].replaceFirst(/(?s)(<ExprText><!\[CDATA\[).*?(]]><\/ExprText>)/,
                    '$1' + java.util.regex.Matcher.quoteReplacement(variable.value as String) + '$2')
        }
    }
}
