/*
 * Stand-in for the catalog tool runcat (not the real tool). Commands: archive, unarchive, delete,
 * report (offline or online), archiveContent, diff, createPatch and applyPatch. Online access
 * needs the stand-in server at the URL and a credentials file with an admin login. Exit codes:
 * 1 failure or server not reachable, 2 path not found, 3 login refused.
 */
def tool = args[0]
def options = Stub.options(args.drop(1) as List, ['distinct', 'noTimestamps', 'noPermissions', 'dontRecurse'])
def command = Stub.need(options, 'cmd')

File catalog(Map options) {
    if (options.offline) return new File(options.offline)
    // Online mode here only checks that a socket opens at the URL's host and port and that the
    // credentials file holds the admin login, then works on the local catalog files directly,
    // whereas the real runcat reaches the catalog through the server's web services.
    def url = new URL(Stub.need(options, 'online'))
    try {
        new Socket(url.host, url.port).close()
    } catch (IOException e) {
        Stub.fail("Unable to connect to ${url}: ${e.message}")
    }
    def credentials = new Properties()
    Stub.input(options, 'credentials').withInputStream { credentials.load(it) }
    Stub.checkLogin(credentials.login, credentials.pwd)
    Stub.catalog
}

File output(Map options) {
    def file = new File(Stub.need(options, 'forceOutputFile'))
    file.parentFile.mkdirs()
    file
}

List files(File catalog, String folders, String skip) {
    def skipped = (skip ?: '').tokenize(':')
    folders.tokenize(':').collectMany { folder ->
        def dir = new File(catalog, "root${folder}")
        def found = []
        if (dir.exists()) dir.eachFileRecurse { if (it.file) found << it }
        found.collect { catalog.toURI().relativize(it.toURI()).path }
                .findAll { path -> !skipped.any { path.startsWith("root${it}/") } }
    }
}

try {
    switch (command) {
        case 'archive':
            output(options).bytes = CatalogFiles.archive(catalog(options), Stub.need(options, 'folder'), !options.noPermissions,
                    !options.noTimestamps, !options.dontRecurse, options.skipFolder)
            break
        case 'unarchive':
            def written = Stub.input(options, 'inputFile').withInputStream {
                CatalogFiles.unarchive(catalog(options), options.folder ?: '/', it, options.acl ?: 'inherit', options.overwrite ?: 'none')
            }
            println "Unarchived ${written.size()} objects."
            break
        case 'delete':
            CatalogFiles.delete(catalog(options), Stub.need(options, 'path'))
            println "Deleted ${options.path}."
            break
        case 'report':
            def cat = catalog(options)
            // Only -type Analysis and the fields Name, Path and SQL are handled here; the real
            // report command accepts many more object types and fields.
            if (options.type != 'Analysis') Stub.fail("Unsupported -type: ${options.type}")
            def fields = Stub.need(options, 'fields').tokenize(':')
            def unknown = fields - ['Name', 'Path', 'SQL']
            if (unknown) Stub.fail("Unknown fields: ${unknown.join(',')}")
            def rows = CatalogFiles.objects(cat, Stub.need(options, 'folder')).findAll { it.text.contains('<saw:report') }.collect { file ->
                def values = [Name: URLDecoder.decode(file.name, 'UTF-8'), Path: URLDecoder.decode(CatalogFiles.catalogPath(cat, file), 'UTF-8'),
                              SQL: (file.text =~ /(?s)<saw:sql>(.*?)<\/saw:sql>/).with { it.find() ? it.group(1).replaceAll(/\s+/, ' ').trim() : '' }]
                fields.collect { values[it] }.join('|')
            }
            output(options).text = ([fields.join('|')] + (options.distinct ? rows.unique() : rows)).join('\n') + '\n'
            break
        case 'archiveContent':
            def names = []
            new java.util.zip.ZipFile(Stub.input(options, 'inputFile')).withCloseable { zip -> zip.entries().each { names << it.name } }
            output(options).text = names.join('\n') + '\n'
            break
        case 'diff':
            def baseline = new File(Stub.need(options, 'baseline')), latest = new File(Stub.need(options, 'latest'))
            [baseline, latest].each { CatalogFiles.root(it) }
            def folder = options.folder ?: '/'
            def before = files(baseline, folder, options.skipFolder), after = files(latest, folder, options.skipFolder)
            def lines = (after - before).collect { "Added ${it}" } + (before - after).collect { "Deleted ${it}" } +
                    after.intersect(before).findAll { new File(baseline, it).bytes != new File(latest, it).bytes }.collect { "Changed ${it}" }
            output(options).text = (["baseline=${baseline.canonicalPath}", "latest=${latest.canonicalPath}",
                                     "verbosity=${options.verbosity ?: 'all'}"] + lines.sort()).join('\n') + '\n'
            println "${lines.size()} differences."
            break
        case 'createPatch':
            def diff = Stub.input(options, 'inputFile').readLines()
            def latest = new File(diff.find { it.startsWith('latest=') }?.substring(7) ?: Stub.fail('Not a catalog diff file'))
            def production = new File(Stub.need(options, 'production'))
            CatalogFiles.root(production)
            def changes = diff.findAll { it ==~ /(Added|Changed|Deleted) .+/ }.collect { line ->
                def (change, path) = line.split(' ', 2)
                change == 'Deleted' ? line : "${line} ${new File(latest, path).bytes.encodeBase64()}"
            }
            output(options).text = (["production=${production.canonicalPath}"] + changes).join('\n') + '\n'
            break
        case 'applyPatch':
            def patch = Stub.input(options, 'inputFile').readLines()
            def production = new File(patch.find { it.startsWith('production=') }?.substring(11) ?: Stub.fail('Not a catalog patch file'))
            CatalogFiles.root(production)
            def applied = patch.findAll { it ==~ /(Added|Changed|Deleted) .+/ }.collect { line ->
                def (change, path, content) = line.split(' ', 3) + [null]
                def file = new File(production, path)
                if (change == 'Deleted') file.delete()
                else {
                    file.parentFile.mkdirs()
                    file.bytes = content.decodeBase64()
                }
                "${change} ${path}"
            }
            output(options).text = applied.join('\n') + '\n'
            break
        default:
            Stub.fail("Unknown command: ${command}")
    }
} catch (FileNotFoundException e) {
    Stub.fail(e.message, 2)
} catch (IllegalStateException | IllegalArgumentException e) {
    Stub.fail(e.message)
}
