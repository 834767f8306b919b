/*
 * Stand-in for the BAR tools (not the real tools). A BAR is a zip of the service instance's
 * metadata directory: content/catalog, datamodel, authorization and the rest.
 *   exportarchive <si> <dir> [nouserfolders] [encryptionpassword=x]     writes <dir>/<si>.bar
 *   export_service_instance <si> <bar> [nouserfolders,nocredentials]
 *   importarchive <si> <bar> [excludes] [encryptionpassword=x]
 *   import_bar <si> <bar> [nodatamodel,nocontent,noauthorization]
 * An import replaces each component of the instance that the BAR holds and is not excluded. An
 * encrypted BAR carries the password's hash and imports only with the same password.
 */
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def tool = args[0]
def arguments = args.drop(1) as List
if (arguments.size() < 2) Stub.fail("Usage: ${tool} <service instance> <bar> [options]")
def (si, target) = arguments
def instance = Stub.serviceInstance(si)
if (!instance.directory) Stub.fail("Unknown service instance: ${si}")
def password = arguments.find { it.startsWith('encryptionpassword=') }?.substring(19)
def flags = arguments.drop(2).findAll { !it.startsWith('encryptionpassword=') }.collectMany { it.tokenize(',') }
def allowed = tool == 'exportarchive' ? ['nouserfolders'] : tool == 'export_service_instance' ? ['nouserfolders', 'nocredentials'] :
        tool == 'import_bar' ? ['nodatamodel', 'nocontent', 'noauthorization'] :
        ['nodatamodel', 'nocontent', 'noauthorization', 'nodatasets', 'nosearch', 'noaction']
if (flags - allowed) Stub.fail("Invalid options for ${tool}: ${(flags - allowed).join(',')}")
if (password && !(tool in ['exportarchive', 'importarchive'])) Stub.fail("${tool} does not take an encryption password")

if (tool.startsWith('export')) {
    def bar = tool == 'exportarchive' ? new File(target, "${si}.bar") : new File(target)
    bar.parentFile.mkdirs()
    def skip = (flags.contains('nouserfolders') ? ['content/catalog/root/users/'] : []) + (flags.contains('nocredentials') ? ['credentials/'] : [])
    bar.withOutputStream { out ->
        new ZipOutputStream(out).withCloseable { zip ->
            if (password) {
                zip.putNextEntry(new ZipEntry('META-INF/encryption'))
                zip.write(Stub.sha256(password).bytes)
            }
            instance.eachFileRecurse { file ->
                def path = instance.toURI().relativize(file.toURI()).path
                if (file.file && !skip.any { path.startsWith(it) }) {
                    zip.putNextEntry(new ZipEntry(path))
                    zip.write(file.bytes)
                }
            }
        }
    }
    println "BAR ${bar} exported."
} else {
    def bar = new File(target)
    if (!bar.file) Stub.fail("${bar} : No such file")
    def components = [nodatamodel: 'datamodel', nocontent: 'content', noauthorization: 'authorization', nodatasets: 'datasets',
                      nosearch: 'search', noaction: 'action']
    def excluded = flags.collect { components[it] }
    new ZipFile(bar).withCloseable { zip ->
        def entries = zip.entries().toList()
        def hash = entries.find { it.name == 'META-INF/encryption' }?.with { zip.getInputStream(it).text }
        if (hash && hash != Stub.sha256(password ?: '')) Stub.fail('The BAR is encrypted: wrong or missing encryptionpassword')
        def held = entries*.name.findAll { !it.startsWith('META-INF/') }.collect { it.tokenize('/')[0] }.unique() - excluded
        held.each { new File(instance, it).deleteDir() }
        entries.findAll { it.name.tokenize('/')[0] in held && !it.directory }.each { entry ->
            new File(instance, entry.name).with { parentFile.mkdirs(); bytes = zip.getInputStream(entry).bytes }
        }
        println "BAR ${bar} imported: ${held.join(',')}"
    }
}
