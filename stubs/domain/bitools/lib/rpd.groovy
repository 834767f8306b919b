/*
 * Stand-in for the repository tools (not the real tools), on the forms in Rpd.groovy:
 *   biserverxmlexec (-D dir | -I xml) -O rpd -P password       builds a binary
 *   biserverxmlgen -R rpd -P password (-O xml | -D dir) [-N] [-X]  writes XML or MDS-XML
 *   validaterpd -R rpd -P password             fails when an object is not well-formed XML
 *   extractprojects -B rpd -O rpd -I project -P password   keeps the project and its objects
 *   comparerpd -C current -P pw -G previous -W pw (-D patch | -O csv)
 *   patchrpd -C base -P pw -G original -Q pw -I patch -O rpd [-M mode] [-D decisions]
 * -N and -X are accepted and change nothing here.
 */
import javax.xml.parsers.DocumentBuilderFactory

def tool = args[0]
def options = Stub.options(args.drop(1) as List, ['N', 'X'])

String type(String path) { path.tokenize('/').with { it.size() > 1 ? it[-2] : '' } }

String name(String path, String text) { Rpd.attribute(text ?: '', 'name') ?: path.tokenize('/')[-1] - ~/\.xml$/ }

try {
    switch (tool) {
        case 'biserverxmlexec':
            def objects = options.D ? Rpd.readDir(new File(options.D)) : Rpd.readXml(Stub.input(options, 'I'))
            Rpd.write(new File(Stub.need(options, 'O')), Stub.need(options, 'P'), objects)
            println "Repository ${options.O} built with ${objects.size()} objects."
            break
        case 'biserverxmlgen':
            def objects = Rpd.read(Stub.input(options, 'R'), Stub.need(options, 'P'))
            if (options.D) Rpd.writeDir(new File(options.D), objects)
            else Rpd.writeXml(new File(Stub.need(options, 'O')), objects)
            break
        case 'validaterpd':
            def builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            builder.errorHandler = null
            def invalid = Rpd.read(Stub.input(options, 'R'), Stub.need(options, 'P')).findResults { path, text ->
                try { builder.parse(new ByteArrayInputStream(text.bytes)); null } catch (Exception e) { "${path}: ${e.message}" }
            }
            invalid.each { System.err.println "Invalid object ${it}" }
            if (invalid) System.exit(1)
            println 'Repository is consistent.'
            break
        case 'extractprojects':
            def project = Stub.need(options, 'I')
            def objects = Rpd.read(Stub.input(options, 'B'), Stub.need(options, 'P'))
            def kept = objects.findAll { path, text -> path.endsWith("/Project/${project}.xml") || text.contains("<RefProject name=\"${project}\"") }
            if (!kept.keySet().any { it.endsWith("/Project/${project}.xml") }) Stub.fail("Project not found: ${project}")
            Rpd.write(new File(Stub.need(options, 'O')), options.P, kept)
            break
        case 'comparerpd':
            def current = Rpd.read(Stub.input(options, 'C'), Stub.need(options, 'P'))
            def previous = Rpd.read(Stub.input(options, 'G'), Stub.need(options, 'W'))
            def changes = new TreeMap()
            (current.keySet() + previous.keySet()).each { path ->
                if (!previous.containsKey(path)) changes[path] = 'Created'
                else if (!current.containsKey(path)) changes[path] = 'Deleted'
                else if (current[path] != previous[path]) changes[path] = 'Modified'
            }
            if (options.D) Rpd.writeXml(new File(options.D), changes.collectEntries { path, change -> [path, current[path]] }, changes)
            else new File(Stub.need(options, 'O')).text = changes.collect { path, change ->
                "\"${name(path, current[path] ?: previous[path])}\",${change},${type(path)},${path.tokenize('/').with { it.size() > 4 ? it[3] : '' }}\n"
            }.join('')
            println "${changes.size()} differences."
            break
        case 'patchrpd':
            def password = Stub.need(options, 'P')
            def base = Rpd.read(Stub.input(options, 'C'), password)
            def original = Rpd.read(Stub.input(options, 'G'), Stub.need(options, 'Q'))
            def patch = Stub.input(options, 'I').text
            def decisions = []
            (patch =~ /(?s)<Object path="([^"]*)" change="(\w+)">(.*?)<\/Object>/).each { all, path, change, text ->
                def conflict = base[path] != original[path]
                def accept = !conflict || options.M == 'upgrade'
                if (conflict) decisions << "${type(path)},${name(path, base[path] ?: Rpd.unescape(text))},${change} object changed in base,${accept ? 'Accept' : 'Reject'}"
                if (accept && change == 'Deleted') base.remove(path)
                else if (accept) base[path] = Rpd.unescape(text)
            }
            Rpd.write(new File(Stub.need(options, 'O')), password, base)
            if (options.D) new File(options.D).text = (['# patchrpd decisions', 'Type,Name,Description,Decision'] + decisions).join('\n') + '\n'
            println "Patch applied with ${decisions.size()} conflicts."
            break
    }
} catch (IllegalArgumentException e) {
    Stub.fail(e.message)
}
