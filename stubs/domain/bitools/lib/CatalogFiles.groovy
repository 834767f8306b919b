/*
 * Presentation catalog work of the stand-in tools and server (not the real catalog): a catalog is
 * root.atr plus the root/ tree of object files and their .atr attribute files; an archive is a
 * zip of folders with entries relative to each folder's parent.
 */
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class CatalogFiles {

    static File root(File catalog) {
        if (!new File(catalog, 'root.atr').exists()) throw new IllegalStateException("${catalog}/root.atr : No such path")
        new File(catalog, 'root')
    }

    static File find(File catalog, String path) {
        def file = new File(root(catalog), path.replaceAll('^/+', ''))
        if (!file.exists()) throw new FileNotFoundException("Path not found (${path})")
        file
    }

    static byte[] archive(File catalog, String folders, boolean permissions = true, boolean timestamps = true,
                          boolean recurse = true, String skip = null) {
        def skipped = (skip ?: '').tokenize(':').collect { find(catalog, it).canonicalPath }
        def bytes = new ByteArrayOutputStream()
        new ZipOutputStream(bytes).withCloseable { zip ->
            folders.tokenize(':').each { folder ->
                def dir = find(catalog, folder)
                def files = [new File(dir.parentFile, dir.name + '.atr')]
                if (recurse) dir.eachFileRecurse { files << it } else dir.eachFile { files << it }
                files.findAll { it.file && (permissions || !it.name.endsWith('.atr')) }
                        .findAll { f -> !skipped.any { f.canonicalPath.startsWith(it) } }.each { file ->
                    def entry = new ZipEntry(dir.parentFile.toURI().relativize(file.toURI()).path)
                    entry.time = timestamps ? file.lastModified() : 0L
                    zip.putNextEntry(entry)
                    zip.write(file.bytes)
                    zip.closeEntry()
                }
            }
        }
        bytes.toByteArray()
    }

    /**
     * Extracts an archive under the folder. overwrite: none keeps existing objects, old replaces
     * only older ones, clean first deletes the archived folders, all and force replace. acl:
     * preserve keeps the archived attributes, the other values write the acl into each .atr.
     */
    static List unarchive(File catalog, String folder, InputStream archive, String acl, String overwrite) {
        if (!(acl in ['inherit', 'preserve', 'preserveOnlyGroups', 'create', 'createOnlyGroups'])) throw new IllegalArgumentException("Invalid -acl value: ${acl}")
        if (!(overwrite in ['none', 'all', 'old', 'force', 'clean'])) throw new IllegalArgumentException("Invalid -overwrite value: ${overwrite}")
        def target = folder == '/' ? root(catalog) : find(catalog, folder)
        def written = []
        def cleaned = [] as Set
        new ZipInputStream(archive).withCloseable { zip ->
            for (ZipEntry entry = zip.nextEntry; entry; entry = zip.nextEntry) {
                def file = new File(target, entry.name)
                def top = new File(target, entry.name.tokenize('/')[0] - ~/\.atr$/)
                if (overwrite == 'clean' && cleaned.add(top)) top.deleteDir()
                def content = zip.readAllBytes()
                if (file.exists() && (overwrite == 'none' || (overwrite == 'old' && file.lastModified() >= entry.time))) continue
                file.parentFile.mkdirs()
                file.bytes = file.name.endsWith('.atr') && !acl.startsWith('preserve') ? "acl=${acl}\n".bytes : content
                written << entry.name
            }
        }
        written
    }

    static List objects(File catalog, String folder) {
        def dir = find(catalog, folder)
        def files = []
        dir.eachFileRecurse { if (it.file && !it.name.endsWith('.atr')) files << it }
        files.sort()
    }

    static String catalogPath(File catalog, File file) {
        '/' + root(catalog).toURI().relativize(file.toURI()).path
    }

    static void delete(File catalog, String path) {
        def file = find(catalog, path)
        file.directory ? file.deleteDir() : file.delete()
        new File(file.parentFile, file.name + '.atr').delete()
    }
}
