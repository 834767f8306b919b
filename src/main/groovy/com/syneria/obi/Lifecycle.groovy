/*
 * Lifecycle operations on a product's repository (RPD), catalog, connection pools and variables.
 * Each runs one of the domain's command-line tools through the product, or, where rest is set,
 * the REST lifecycle API under /bi-lcm/v1/si/<serviceInstance> with the admin credentials.
 */
package com.syneria.obi

import groovy.util.logging.Slf4j
import wslite.http.auth.HTTPBasicAuthorization
import wslite.rest.ContentType
import wslite.rest.RESTClient

@Slf4j
class Lifecycle {

    /**
     * The product supplies the service instance, admin credentials and host for every command and
     * request, and runs each command-line tool through its exec.
     */
    Server product

    /**
     * When true, exportRpd, importRpd and the connection pool and variable transfers use REST;
     * every other method always runs a command-line tool. It defaults to false.
     */
    Boolean rest

    Lifecycle(Server product, Boolean rest = false) {
        this.product = product
        this.rest = rest
    }

    /**
     * A new client is built on each access, rooted at the product's protocol, host and port, and
     * sends basic authentication as the admin user.
     */
    RESTClient getRestClient() {
        def client = new RESTClient("${product.protocol}://${product.biHost}:${product.biPort}/")
        client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
        client
    }

    /**
     * For service instance 'ssi' this gives '/bi-lcm/v1/si/ssi/rpd'; the callers append
     * '/download', '/upload', '/connpools' or '/variables'.
     */
    String getRestRpdPath() {
        "/bi-lcm/v1/si/${product.serviceInstance}/rpd"
    }

    List getServerArgs() {
        ['-SI', product.serviceInstance, '-U', product.adminUser, '-P', product.adminPassword]
    }

    def catalogDiff(File current, File previous, File diff, String verbosity, String folder, String skipFolder, Boolean ignore) {
        def arguments = ['-cmd', 'diff', '-folder', folder, '-verbosity', verbosity]
        // '-skipFolder' is added only for a non-empty skipFolder; previous is always the baseline
        // and current the latest, so swapping them reverses the diff.
        if (skipFolder) arguments += ['-skipFolder', skipFolder]
        product.exec('runcat', arguments + ['-baseline', previous.canonicalPath, '-latest', current.canonicalPath,
                                            '-forceOutputFile', diff.canonicalPath], ignore)
    }

    /**
     * Builds the binary target from an MDS-XML directory ('dir'), an XML file ('xml') or a binary
     * ('bin', copied), then validates it when asked.
     */
    def metadataBuild(File source, File target, String password, String mode, Boolean validate, Boolean ignore) {
        // Only 'bin' copies; every other mode runs the XML tool, with '-D' for 'dir' and '-I' for
        // anything else, including 'xml'.
        if (mode == 'bin') {
            copyFile(source, target)
        } else {
            product.exec('biserverxmlexec', [mode == 'dir' ? '-D' : '-I', source.canonicalPath, '-O', target.canonicalPath,
                                             '-P', password], ignore)
        }
        // Validation runs on the target in every mode, including a copied binary; with ignore
        // false a failing exit throws out of product.exec.
        if (validate) product.exec('validaterpd', ['-R', target.canonicalPath, '-P', password], ignore)
    }

    def metadataXml(File binary, File xml, String password, String mode, Boolean ignore, List options = []) {
        // 'dir' writes a directory with '-D', any other mode a single file with '-O'; the extra
        // options go last.
        product.exec('biserverxmlgen', ['-R', binary.canonicalPath, '-P', password, mode == 'dir' ? '-D' : '-O',
                                        xml.canonicalPath] + options, ignore)
    }

    /**
     * Writes the repository source from the binary: an MDS-XML directory, an XML file or a copy.
     */
    def metadataSource(File binary, File repository, String password, String mode, Boolean ignore) {
        if (mode == 'bin') return copyFile(binary, repository)
        // The directory is emptied first so that files for objects no longer in the binary do not
        // survive beside the freshly generated ones.
        if (mode == 'dir') product.project.delete(repository)
        metadataXml(binary, repository, password, mode, ignore)
    }

    def metadataBuildProject(File target, String password, File projectRpd, String projectName, Boolean ignore) {
        product.exec('extractprojects', ['-B', target.canonicalPath, '-O', projectRpd.canonicalPath, '-I', projectName,
                                         '-P', password], ignore)
    }

    def metadataCompare(File patch, String password, File previous, File current, String previousPassword, Boolean ignore) {
        // Writes a patch with '-D'; metadataDiff runs the same comparison but writes its report
        // with '-O'.
        compareRpd(current, password, previous, previousPassword, ['-D', patch.canonicalPath], ignore)
    }

    def metadataDiff(File compare, String password, File previous, File current, String previousPassword, Boolean ignore) {
        compareRpd(current, password, previous, previousPassword, ['-O', compare.canonicalPath], ignore)
    }

    def compareRpd(File current, String password, File previous, String previousPassword, List output, Boolean ignore) {
        product.exec('comparerpd', ['-C', current.canonicalPath, '-P', password, '-G', previous.canonicalPath,
                                    '-W', previousPassword] + output, ignore)
    }

    /**
     * Applies the patch, made against original, to base and writes output; conflicts are settled
     * by mode and listed in the decision file.
     */
    def metadataPatch(File patch, String password, File base, File output, File decision, File original, String mode, Boolean ignore) {
        // The original is opened with the base's password ('-Q password'), so both must share it;
        // the decision file is optional and adds '-D' only when given.
        def arguments = ['-C', base.canonicalPath, '-P', password, '-G', original.canonicalPath, '-Q', password,
                         '-I', patch.canonicalPath, '-O', output.canonicalPath, '-M', mode]
        if (decision) arguments += ['-D', decision.canonicalPath]
        product.exec('patchrpd', arguments, ignore)
    }

    def exportRpd(File file, String password) {
        if (rest) {
            // The password goes in a JSON body, and the binary response replaces the whole of the
            // file's contents.
            file.bytes = restClient.post(path: "${restRpdPath}/download", accept: ContentType.BINARY) {
                type ContentType.JSON
                json password: password
            }.data
        } else {
            product.exec('datamodel', ['downloadrpd', '-O', file.canonicalPath, '-W', password] + serverArgs, false)
        }
    }

    def importRpd(File file, String password, String trustPath = null, String trustPassword = null) {
        if (rest) {
            // Unlike export, the password goes as a query parameter and the body is the raw file
            // bytes; trust store settings pass through, null when omitted.
            restClient.post(path: "${restRpdPath}/upload", query: [password: password],
                    sslTrustStoreFile: trustPath, sslTrustStorePassword: trustPassword) {
                type ContentType.BINARY
                bytes file.bytes
            }
        } else {
            product.exec('datamodel', ['uploadrpd', '-I', file.canonicalPath, '-W', password] + serverArgs, false)
        }
    }

    def exportConnPools(File file, Boolean variables) {
        // With variables true the CLI gets '-V' and REST gets variables=true; with false neither
        // is sent.
        exportJson('connpools', 'listconnpool', file, variables ? ['-V'] : [], variables ? [variables: true] : [:])
    }

    def importConnPools(File file) {
        importJson('connpools', 'updateconnpool', file)
    }

    def exportRpdVars(File file) {
        exportJson('variables', 'listrpdvariables', file, [], [:])
    }

    def importRpdVars(File file) {
        importJson('variables', 'updaterpdvariables', file)
    }

    def exportJson(String path, String command, File file, List options, Map query) {
        if (rest) {
            // For path 'connpools' and service instance 'ssi' this GETs
            // '/bi-lcm/v1/si/ssi/rpd/connpools' and writes the JSON response bytes to the file,
            // replacing what it held.
            file.bytes = restClient.get(path: "${restRpdPath}/${path}", query: query, accept: ContentType.JSON).data
        } else {
            product.exec('datamodel', [command, '-O', file.canonicalPath] + options + serverArgs, false)
        }
    }

    def importJson(String path, String command, File file) {
        if (rest) {
            // Sends the file's text as the JSON body of a PUT to the same path the export reads
            // from; the CLI form reads it with '-C'.
            restClient.put(path: "${restRpdPath}/${path}") {
                type ContentType.JSON
                text file.text
            }
        } else {
            product.exec('datamodel', [command, '-C', file.canonicalPath] + serverArgs, false)
        }
    }

    def copyFile(File source, File target) {
        // Parent directories are made first so a target in a fresh directory can be written; the
        // target is overwritten.
        target.parentFile.mkdirs()
        target.bytes = source.bytes
    }
}
