/*
 * Stand-in for the BVT (baseline validation) tool (not the real tool), run in the results
 * directory:
 *   bvt -testconfig <config.xml> -deployment <name>
 *       logs in with the deployment's user and, for each enabled plugin, writes under
 *       <LogPath>/<name>/<plugin>/: catalog (objects.txt), logicalquery (queries.txt) and
 *       report (one CSV per analysis, computed by Query.groovy) from the service instance catalog
 *   bvt -testconfig <config.xml> -compareresults -baseline <name> -revision <name>
 *       compares the two result trees into <LogPath>/../Comparisons/<baseline>_<revision>/
 * and fails when the results differ.
 */
def options = Stub.options(args.drop(1) as List, ['compareresults'])
def config = Stub.input(options, 'testconfig').text
def logPath = new File((config =~ /<LogPath[^>]*>([^<]+)<\/LogPath>/).with { it.find() ? it.group(1) : 'Results' })

if (options.compareresults) {
    def baseline = new File(logPath, Stub.need(options, 'baseline')), revision = new File(logPath, Stub.need(options, 'revision'))
    [baseline, revision].each { if (!it.directory) Stub.fail("No results in ${it}") }
    def files = { File dir -> def found = []; dir.eachFileRecurse { if (it.file) found << dir.toURI().relativize(it.toURI()).path }; found.sort() }
    def before = files(baseline), after = files(revision)
    def lines = (before + after).unique().sort().collect { path ->
        !(path in after) ? "Missing ${path}" : !(path in before) ? "Added ${path}" :
                new File(baseline, path).text == new File(revision, path).text ? "Same ${path}" : "Different ${path}"
    }
    def dir = new File(logPath.absoluteFile.parentFile, "Comparisons/${options.baseline}_${options.revision}")
    dir.mkdirs()
    new File(dir, 'comparison.txt').text = lines.join('\n') + '\n'
    def failed = lines.count { !it.startsWith('Same') }
    println "${lines.size()} results compared, ${failed} differ."
    if (failed) System.exit(1)
    return
}

def name = Stub.need(options, 'deployment')
def deployment = (config =~ /(?s)<Deployment name="${java.util.regex.Pattern.quote(name)}".*?<\/Deployment>/).with { it.find() ? it.group() : Stub.fail("Deployment not found: ${name}") }
def xmlText = { String escaped -> javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream("<v>${escaped}</v>".bytes)).documentElement.textContent }
def value = { String text, String tag -> (text =~ /<${tag}>([^<]*)<\/${tag}>/).with { it.find() ? xmlText(it.group(1)) : null } }
Stub.checkLogin(value(deployment, 'UserName'), value(deployment, 'Password'), false)
def results = new File(logPath, name)
results.deleteDir()
(config =~ /(?s)<TestPlugin name="([^"]+)" enabled="true">(.*?)<\/TestPlugin>/).each { all, plugin, body ->
    def root = (body =~ /name="CatalogRoot" value="([^"]*)"/).with { it.find() ? it.group(1) : '/shared' }
    def dir = new File(results, plugin)
    dir.mkdirs()
    def objects = CatalogFiles.objects(Stub.catalog, root)
    def sql = { File file -> (file.text =~ /(?s)<saw:sql>(.*?)<\/saw:sql>/).with { it.find() ? it.group(1).trim() : null } }
    if (plugin.endsWith('.catalog')) new File(dir, 'objects.txt').text = objects.collect { CatalogFiles.catalogPath(Stub.catalog, it) }.join('\n') + '\n'
    if (plugin.endsWith('.logicalquery')) new File(dir, 'queries.txt').text = objects.findAll { sql(it) }.collect { "${CatalogFiles.catalogPath(Stub.catalog, it)}|${sql(it)}" }.join('\n') + '\n'
    if (plugin.endsWith('.report')) objects.findAll { sql(it) }.each { new File(dir, "${it.name}.csv").text = Query.run(sql(it)).join('\n') + '\n' }
}
println "Deployment ${name} tested into ${results}."
